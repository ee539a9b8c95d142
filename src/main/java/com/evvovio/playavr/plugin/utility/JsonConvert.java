/*
 * Wraps one shared Jackson ObjectMapper that reads and writes objects as JSON strings or files.
 * Each method passes mapping and I/O failures on as IOException, since Jackson's processing
 * exceptions extend it.
 */
package com.evvovio.playavr.plugin.utility;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;

/**
 * Jackson over the public fields, under their names as written (Id, Url, ...).
 */
public class JsonConvert {
    /**
     * Built once for the class. The java.time module lets Instant and similar fields map, and JSON
     * properties that the target class lacks are skipped instead of failing the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T deserializeObject(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    public static <T> T deserializeObject(File file, Class<T> type) throws IOException {
        return mapper.readValue(file, type);
    }

    public static String serializeObject(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    public static void serializeObject(File file, Object value) throws IOException {
        mapper.writeValue(file, value);
    }
}
