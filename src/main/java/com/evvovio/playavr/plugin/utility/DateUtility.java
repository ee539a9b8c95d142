/*
 * Converts between HTTP date strings and Instants with java.time's RFC 1123 formatter; parseDate
 * returns null for null or unparseable text instead of throwing.
 */
package com.evvovio.playavr.plugin.utility;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * HTTP dates (RFC 1123), such as "Tue, 15 Nov 1994 08:12:31 GMT".
 */
public class DateUtility {
    /**
     * Null for a missing or malformed date.
     */
    public static Instant parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static String valueOf(Instant instant) {
        // An Instant has no date fields of its own, so it is zoned at UTC first, and the formatter
        // prints that zone as GMT.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atZone(ZoneOffset.UTC));
    }
}
