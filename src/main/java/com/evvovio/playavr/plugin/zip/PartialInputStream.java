package com.evvovio.playavr.plugin.zip;

import com.evvovio.playavr.plugin.http.PartialHttpStream;
import com.evvovio.playavr.plugin.http.SeekOrigin;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window of length bytes from start of the archive's stream. The stream is shared, so every
 * read seeks to this window's own position first. Closing leaves the archive's stream open.
 */
public class PartialInputStream extends InputStream {
    private final PartialHttpStream baseStream;
    private final long end;
    private long position;

    public PartialInputStream(PartialHttpStream baseStream, long start, long length) {
        this.baseStream = baseStream;
        this.position = start;
        this.end = Math.min(start + length, baseStream.getLength());
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long left = end - position;
        if (left <= 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        baseStream.seek(position, SeekOrigin.Begin);
        int count = baseStream.read(b, off, (int) Math.min(len, left));
        if (count <= 0) {
            return -1;
        }
        position += count;
        return count;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, end - position);
    }
}
