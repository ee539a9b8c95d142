/*
 * Forwards to android.util.Log at the info, warning and error levels under the caller's tag;
 * logException also logs the stack trace.
 */
package com.evvovio.playavr.plugin.utility;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, Exception exception) {
        Log.e(tag, exception.toString(), exception);
    }
}
