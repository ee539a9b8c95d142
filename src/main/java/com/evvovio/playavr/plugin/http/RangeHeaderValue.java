package com.evvovio.playavr.plugin.http;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings({"FieldCanBeLocal"})
public class RangeHeaderValue {
    public final String DefaultUnit = "bytes";

    /**
     * Gets or sets the range unit of the Range header value.
     * The default value is {@link #DefaultUnit}.
     */
    @Getter @Setter private String unit = DefaultUnit;

    /** The first byte position of the range. */
    private long from;

    /** The last byte position of the range; 0 leaves the range open. */
    private long to;

    public RangeHeaderValue(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public RangeHeaderValue(long from) {
        this(from, 0);
    }

    @Override
    public String toString() {
        // Formats as unit=from-to, with the end left open when to is 0. For example, from 1024
        // gives "bytes=1024-".
        return String.format("%s=%s-%s",
                unit,
                String.valueOf(from),
                to != 0 ? String.valueOf(to) : "");
    }
}
