package com.evvovio.playavr.plugin.utility;

import java.util.HashMap;
import java.util.Map;

public class MapUtility {
    /**
     * Copies every entry of source, which may be null, into target.
     */
    public static <K, V> void addRange(Map<K, V> source, Map<K, V> target) {
        if (source != null) {
            target.putAll(source);
        }
    }

    public static <K, V> Map<K, V> clone(Map<K, V> map) {
        return new HashMap<>(map);
    }
}
