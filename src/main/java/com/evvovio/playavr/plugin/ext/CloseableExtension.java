/*
 * Closes a Closeable and swallows any exception it throws, so cleanup code needs no try-catch.
 */
package com.evvovio.playavr.plugin.ext;

import java.io.Closeable;

public class CloseableExtension {

    public static final String TAG = "NDM::CloseableExtension";

    public static void uncheckedClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception ex) {
            // close errors are ignored
        }
    }
}
