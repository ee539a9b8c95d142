package com.evvovio.playavr.plugin.utility;

import java.io.File;

public class FileUtility {
    /**
     * Deletes the file if it exists; a failure is logged, never thrown.
     */
    public static void safeDelete(File file) {
        try {
            if (file.exists() && !file.delete()) {
                Logger.logWarning("NDM::FileUtility", "Can't delete " + file);
            }
        } catch (Exception ex) {
            Logger.logException("NDM::FileUtility", ex);
        }
    }

    public static void safeDelete(String path) {
        safeDelete(new File(path));
    }
}
