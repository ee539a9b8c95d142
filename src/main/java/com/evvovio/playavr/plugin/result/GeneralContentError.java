/*
 * A ContentError whose text is a plain message; it is not transient unless the two-argument
 * constructor says it is.
 */
package com.evvovio.playavr.plugin.result;

public class GeneralContentError extends ContentError {
    private final String message;

    public GeneralContentError(String message) {
        this(message, false);
    }

    public GeneralContentError(String message, boolean isTransient) {
        super(isTransient);
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
