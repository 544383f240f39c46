/*
 * Reads the whole body into one string, decoded by its content-type charset (UTF-8 by default).
 */
package com.fenvabex.network.callback;

import java.io.IOException;

import okhttp3.ResponseBody;

public abstract class StringCallback extends Callback<String> {
    @Override
    public String parseResponse(ResponseBody responseBody) throws IOException {
        return responseBody.string();
    }
}
