package com.evvovio.playavr.plugin.result;

/**
 * An exception during an attempt, such as a network failure: worth another attempt.
 */
public class ExceptionContentError extends ContentError {
    private final Exception exception;

    public ExceptionContentError(Exception exception) {
        super(true);
        this.exception = exception;
    }

    @Override
    public String toString() {
        return exception.toString();
    }
}
