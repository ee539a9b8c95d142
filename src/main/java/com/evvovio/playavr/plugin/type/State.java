package com.evvovio.playavr.plugin.type;

/**
 * Lifecycle of a dependency. getDownloadState hands Unity the ordinal, so the order is fixed.
 */
public enum State {
    Idle,
    DownloadQueue,
    Downloading,
    Complete,
    Error
}
