package com.evvovio.playavr.plugin.result;

import com.evvovio.playavr.plugin.http.HttpStatusCode;

/**
 * A server error, a timeout or too many requests may pass; any other status will not.
 */
public class HttpStatusCodeError extends ContentError {
    private final int code;

    public HttpStatusCodeError(int code) {
        super(code >= 500 || code == HttpStatusCode.RequestTimeout || code == HttpStatusCode.TooManyRequests);
        this.code = code;
    }

    @Override
    public String toString() {
        return "Http status code " + code;
    }
}
