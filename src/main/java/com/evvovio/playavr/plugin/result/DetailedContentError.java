/*
 * A ContentError that is never transient; toString joins the message and the details with one
 * space.
 */
package com.evvovio.playavr.plugin.result;

public class DetailedContentError extends ContentError {
    private final String message;
    private final String details;

    public DetailedContentError(String message, String details) {
        super(false);
        this.message = message;
        this.details = details;
    }

    @Override
    public String toString() {
        return message + " " + details;
    }
}
