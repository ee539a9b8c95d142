package com.evvovio.playavr.plugin.utility;

import java.util.Locale;
import java.util.UUID;

public class StringUtility {
    /**
     * A new unique file name for a sub-file, without extension.
     */
    public static String createPath() {
        return UUID.randomUUID().toString();
    }

    /**
     * The extension of the entry's file name with its dot, or "" when it has none.
     */
    public static String getFileExtension(String name) {
        var fileName = name.substring(name.replace('\\', '/').lastIndexOf('/') + 1);
        var dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    /**
     * Entry names that differ only in case or in the path separator give the same id.
     */
    public static String getZipEntryIdByName(String name) {
        return name.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    public static String crc32ToString(long crc) {
        return String.format("%08x", crc & 0xffffffffL);
    }
}
