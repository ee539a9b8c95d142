package com.evvovio.playavr.plugin.result;

/**
 * An error that ends a download attempt. A transient one lets DownloadTask retry.
 */
public abstract class ContentError {
    private final boolean isTransient;

    protected ContentError(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public boolean getIsTransient() {
        return isTransient;
    }
}
