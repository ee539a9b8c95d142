/*
 * Wraps an OkHttp client so a request can run under a cancellation token and come back as a
 * completed Task. The nested Builder sets dispatcher limits and timeouts, then build passes the
 * finished OkHttpClient to the constructor.
 */
package com.evvovio.playavr.plugin.http;

import com.evvovio.playavr.plugin.async.CancellationToken;
import com.evvovio.playavr.plugin.async.Task;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    private final OkHttpClient httpClient;

    public HttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public Task<Response> sendAsync(Request request, CancellationToken token) throws IOException {
        var call = httpClient.newCall(request);
        // The call runs synchronously on this thread. The registration lets the token cancel it
        // mid-flight, and it is released when the block exits, whether the call succeeded or
        // failed.
        try (var registration = token.register(call::cancel)) {
            return Task.fromResult(call.execute());
        } catch (Exception e) {
            // After a failure, a cancelled token gets the first chance to throw its own exception;
            // otherwise the original exception is rethrown.
            token.throwIfCancellationRequested();
            throw e;
        }
    }

    public long readTimeoutMillis() {
        return this.httpClient.readTimeoutMillis();
    }

    public static class Builder {
        private final OkHttpClient.Builder httpClientBuilder;

        public Builder() {
            var dispatcher = new Dispatcher();
            // The total and per-host limits are both 64, so requests to a single host may use the
            // whole limit.
            dispatcher.setMaxRequests(64);
            dispatcher.setMaxRequestsPerHost(64);
            httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.dispatcher(dispatcher);
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            httpClientBuilder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            httpClientBuilder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            httpClientBuilder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(httpClientBuilder.build());
        }
    }
}
