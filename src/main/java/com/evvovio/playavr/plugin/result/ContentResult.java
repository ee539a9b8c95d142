/*
 * Holds a content operation's outcome, where a null error means success: Ok() returns one shared
 * instance, and Error wraps the given ContentError in a new result.
 */
package com.evvovio.playavr.plugin.result;

public class ContentResult {
    private static final ContentResult OK = new ContentResult(null);

    private final ContentError error;

    private ContentResult(ContentError error) {
        this.error = error;
    }

    public static ContentResult Ok() {
        return OK;
    }

    public static ContentResult Error(ContentError error) {
        return new ContentResult(error);
    }

    public boolean getIsError() {
        return error != null;
    }

    public boolean getIsSuccessful() {
        return error == null;
    }

    public ContentError getError() {
        return error;
    }
}
