/*
 * Stores typed values in a plain string map and reads them back. A Key pairs an entry name with a
 * Parser. Writer puts the value's String.valueOf text under that name, and Reader parses the
 * stored text back through the key's parser. Both wrap the map they are given, not a copy, so a
 * write shows up in any Reader over the same map.
 */
package com.evvovio.playavr.plugin.property;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed keys over a sub-file's string properties.
 */
public class Properties {
    /**
     * Written as decimal text and parsed back with Long.valueOf, so 1234 is stored as "1234"; text
     * that is not a number makes read throw NumberFormatException.
     */
    public static final Key<Long> compressedSize = new Key<>("compressedSize", Long::valueOf);

    public static Writer getWriter() {
        return new Writer(new HashMap<>());
    }

    public static Writer getWriter(Map<String, String> map) {
        return new Writer(map);
    }

    public static Reader getReader(Map<String, String> map) {
        return new Reader(map);
    }

    public interface Parser<T> {
        T parse(String value);
    }

    public static class Key<T> {
        private final String name;
        private final Parser<T> parser;

        public Key(String name, Parser<T> parser) {
            this.name = name;
            this.parser = parser;
        }
    }

    public static class Writer {
        private final Map<String, String> map;

        private Writer(Map<String, String> map) {
            this.map = map;
        }

        public <T> Map<String, String> write(Key<T> key, T value) {
            map.put(key.name, String.valueOf(value));
            return map;
        }
    }

    public static class Reader {
        private final Map<String, String> map;

        private Reader(Map<String, String> map) {
            this.map = map;
        }

        /**
         * The value under the key, or null when it is missing.
         */
        public <T> T read(Key<T> key) {
            var value = map.get(key.name);
            return value != null ? key.parser.parse(value) : null;
        }
    }
}
