/* Stand-in for a Facebook SDK error (see FacebookSdk). */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
