/*
 * Serves byte arrays from a map keyed by request path, as a download server would. HEAD gets
 * Content-Length and, while etags is on, a quoted MD5 ETag. GET gets the whole body, or a 206
 * partial body from the offset in its Range header. Tests change errors, etags and headDelayMs
 * while the server thread is answering, which is why the maps are concurrent and the flags
 * volatile.
 */
package com.fenvabex.download;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves files as a download server does: HEAD with Content-Length and ETag, GET with Range.
 */
public class FileServer extends Dispatcher {
    /**
     * Keys are request paths with their leading slash, such as "/app.apk".
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Status codes returned in place of the body for a path; HEAD requests never look at them.
     */
    final Map<String, Integer> errors = new ConcurrentHashMap<>();
    volatile boolean etags = true;
    /**
     * Delay applied to HEAD reply headers only; zero unless a test sets it.
     */
    volatile long headDelayMs;

    /**
     * DownloadUtils is one per process and keeps the first application's context; Robolectric
     * makes a new application for every test, so each test starts it anew.
     */
    static void forgetDownloadUtils() throws Exception {
        // INSTANCE is a private static, so it is reached by reflection and set to null.
        java.lang.reflect.Field instance = DownloadUtils.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        byte[] file = files.get(request.getPath());
        // An unknown path gets 404 for HEAD and GET alike.
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            MockResponse response = new MockResponse().setHeader("Content-Type", "application/octet-stream");
            if (etags) {
                response.setHeader("ETag", "\"" + md5(file) + "\"");
            }
            if ("HEAD".equals(request.getMethod())) {
                return response.setHeader("Content-Length", file.length)
                        .setHeadersDelay(headDelayMs, TimeUnit.MILLISECONDS);
            }
            Integer error = errors.get(request.getPath());
            if (error != null) {
                return new MockResponse().setResponseCode(error);
            }
            String range = request.getHeader("Range");
            if (range == null) {
                return response.setBody(new Buffer().write(file));
            }
            // Keeps only the digits of the header, so "bytes=1000-" gives 1000.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            // For a 5000-byte file from 1000, this sends "bytes 1000-4999/5000" and the last 4000
            // bytes.
            return response.setResponseCode(206)
                    .setHeader("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length)
                    .setBody(new Buffer().write(file, from, file.length - from));
        } catch (Exception e) {
            // A failure while building the reply, such as from md5, becomes a 500.
            return new MockResponse().setResponseCode(500);
        }
    }
}
