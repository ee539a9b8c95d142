package com.evvovio.playavr.plugin.zip;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes entry names and comments: UTF-8 when the entry says so, the archive's charset otherwise.
 */
public class ZipCoder {
    private final Charset charset;

    private ZipCoder(Charset charset) {
        this.charset = charset;
    }

    public static ZipCoder get(Charset charset) {
        return new ZipCoder(charset);
    }

    public String toString(byte[] bytes, int length) {
        return new String(bytes, 0, length, charset);
    }

    public String toStringUTF8(byte[] bytes, int length) {
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
