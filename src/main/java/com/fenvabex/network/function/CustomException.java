/*
 * Defines an exception that carries an optional numeric code, and a static helper that logs any
 * throwable under the tag "http", showing status and message for Retrofit HTTP errors.
 */
package com.fenvabex.network.function;

import android.util.Log;

import retrofit2.HttpException;

public class CustomException extends Exception {
    /**
     * Stays -1 when built from message and cause.
     */
    private int code = -1;

    public CustomException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }



    /**
     * Returns the same throwable unwrapped, so callers can pass it on.
     */
    public static Throwable handleException(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            Log.e("http", "http exception: " + httpException.code() + "|" + httpException.message());
        } else {
            //内部异常
            Log.e("http", "library internal exception: "+e.getMessage());
        }
        return e;
    }
}
