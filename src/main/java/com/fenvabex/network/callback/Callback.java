package com.fenvabex.network.callback;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The result of one HttpUtils request. parseResponse runs on the network thread; the other
 * callbacks run on the main thread: onStart, then onSuccess and onComplete, or onFailure.
 */
public abstract class Callback<T> {

    public abstract T parseResponse(ResponseBody responseBody) throws IOException;

    /**
     * Reads the whole response; by default only its body.
     */
    public T parseResponse(Response response) throws IOException {
        return parseResponse(response.body());
    }

    public void onStart() {
    }

    public void onDownProgress(float downloaded, long total) {
    }

    public void onSuccess(T result) {
    }

    public void onComplete() {
    }

    public void onFailure(Throwable throwable) {
    }
}
