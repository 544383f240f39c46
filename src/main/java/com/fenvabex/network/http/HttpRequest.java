/*
 * Options for one HttpUtils call, filled in through ClientBuilder. HttpUtils.execute reads the
 * fields directly: it copies the headers onto the request, sends the body on a POST, and lets any
 * non-zero timeout override the shared client's for that call only.
 */
package com.fenvabex.network.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one request adds to the shared client: headers, a body and its own timeouts.
 */
public class HttpRequest {
    /**
     * Package-private so HttpUtils in the same package can read it; the map is the builder's own,
     * not a copy.
     */
    final Map<String, String> headers;
    final String body;
    final int connectTimeOut;
    final int readTimeOut;
    final int writeTimeOut;

    private HttpRequest(ClientBuilder builder) {
        headers = builder.headers;
        body = builder.body;
        connectTimeOut = builder.connectTimeOut;
        readTimeOut = builder.readTimeOut;
        writeTimeOut = builder.writeTimeOut;
    }

    public static class ClientBuilder {
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Defaults to empty, so a post without addBodyParams sends an empty JSON body; get ignores
         * it.
         */
        private String body = "";
        // Milliseconds; 0 keeps the client's own timeout.
        private int connectTimeOut;
        private int readTimeOut;
        private int writeTimeOut;

        public ClientBuilder addHeaderParams(String name, String value) {
            // A repeated name replaces the earlier value, and LinkedHashMap keeps the order in
            // which names were first added.
            headers.put(name, value);
            return this;
        }

        /**
         * The JSON body of a POST.
         */
        public ClientBuilder addBodyParams(String body) {
            this.body = body;
            return this;
        }

        public ClientBuilder connectTimeOut(int millis) {
            connectTimeOut = millis;
            return this;
        }

        public ClientBuilder readTimeOut(int millis) {
            readTimeOut = millis;
            return this;
        }

        public ClientBuilder writeTimeOut(int millis) {
            writeTimeOut = millis;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
