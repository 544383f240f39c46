/*
 * Wraps one shared OkHttpClient, made by initClient or, failing that, by the lazy default in
 * getInstance. get and post start a request and pass it to execute. execute applies the
 * HttpRequest's headers and timeouts on a client derived from the shared one, tags the call and
 * enqueues it. The response is parsed through the Callback on OkHttp's worker thread, and the
 * Callback's start, success, completion and failure methods are posted to the main-thread handler.
 * cancelRequestByTag looks the tag up in the dispatcher that the derived clients share.
 */
package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.Callback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.adapter.rxjava2.HttpException;

/**
 * The app's HTTP client. initClient sets it up once (MyApplication gives it the TLS settings);
 * each request may carry a tag to cancel it by.
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile HttpUtils instance;

    private final OkHttpClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HttpUtils(OkHttpClient client) {
        this.client = client;
    }

    public static class ClientBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public ClientBuilder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return this;
        }

        public ClientBuilder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            builder.hostnameVerifier(hostnameVerifier);
            return this;
        }
    }

    public static synchronized void initClient(ClientBuilder builder) {
        // Replaces any earlier instance, the default one included; calls already enqueued stay on
        // the old client's dispatcher, where cancelRequestByTag on the new instance no longer sees
        // them.
        instance = new HttpUtils(builder.builder.build());
    }

    /**
     * The client initClient set up, or a default one when it never ran.
     */
    public static HttpUtils getInstance() {
        // The first check skips the lock once an instance exists; the second, inside the lock,
        // stops two threads that both saw null from making two clients.
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils(new OkHttpClient());
                }
            }
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public <T> void get(String tag, String url, HttpRequest request, Callback<T> callback) {
        execute(tag, new Request.Builder().url(url).get(), request, callback);
    }

    public <T> void post(String tag, String url, HttpRequest request, Callback<T> callback) {
        // request must not be null, since its body is read here and its headers in execute; the
        // body goes out as UTF-8 JSON.
        execute(tag, new Request.Builder().url(url).post(RequestBody.create(request.body, JSON)), request, callback);
    }

    public void cancelRequestByTag(String tag) {
        // A call waits in the queue before it runs, so both lists are searched; the tag must be
        // non-null.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private <T> void execute(String tag, Request.Builder requestBuilder, HttpRequest request, Callback<T> callback) {
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        // newBuilder shares the base client's dispatcher and connection pool, so only the timeouts
        // differ. Example: readTimeOut 5000 gives this call a 5 s read timeout, while 0 keeps the
        // base client's value.
        OkHttpClient.Builder clientBuilder = client.newBuilder();
        if (request.connectTimeOut > 0) {
            clientBuilder.connectTimeout(request.connectTimeOut, TimeUnit.MILLISECONDS);
        }
        if (request.readTimeOut > 0) {
            clientBuilder.readTimeout(request.readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (request.writeTimeOut > 0) {
            clientBuilder.writeTimeout(request.writeTimeOut, TimeUnit.MILLISECONDS);
        }
        Call call = clientBuilder.build().newCall(requestBuilder.tag(tag).build());
        // Posted before enqueue, so onStart comes ahead of any result posted later on the main
        // queue.
        handler.post(callback::onStart);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors and cancellations arrive here; onComplete is not called on this
                // path.
                handler.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // For a non-2xx status, parseResponse is skipped and the error goes to
                    // onFailure.
                    if (!response.isSuccessful()) {
                        // The error text reads "HTTP <code> <message>".
                        throw new HttpException(retrofit2.Response.error(response.body(), response));
                    }
                    // Runs on OkHttp's thread, and any exception it throws goes to onFailure;
                    // onSuccess and onComplete run in one posted task, back to back.
                    T result = callback.parseResponse(response);
                    handler.post(() -> {
                        callback.onSuccess(result);
                        callback.onComplete();
                    });
                } catch (Exception e) {
                    handler.post(() -> callback.onFailure(e));
                } finally {
                    // The response is closed here, so parseResponse must read all it needs before
                    // it returns.
                    response.close();
                }
            }
        });
    }
}
