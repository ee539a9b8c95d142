package com.evvovio.playavr.plugin.http;

/**
 * Reference point for seek. With End, the offset is added to the stream length.
 */
public enum SeekOrigin {
    /**
     * Specifies the beginning of a stream.
     */
    Begin,
    /**
     * Specifies the current position within a stream.
     */
    Current,

    /**
     * Specifies the end of a stream.
     */
    End
}
