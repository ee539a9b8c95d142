package com.evvovio.playavr.plugin.zip;

/**
 * Reads the tagged blocks of a ZIP extra field: a 2-byte tag, a 2-byte length, then the data, all
 * little-endian. find moves to a tag's data, which the read methods then consume in order.
 */
public class ZipExtraData {
    private final byte[] data;
    private int readPosition;
    private int readEnd;

    public ZipExtraData(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    public boolean find(int headerId) {
        int index = 0;
        while (index + 4 <= data.length) {
            int tag = readShortAt(index);
            int length = readShortAt(index + 2);
            index += 4;
            if (tag == headerId && index + length <= data.length) {
                readPosition = index;
                readEnd = index + length;
                return true;
            }
            index += length;
        }
        return false;
    }

    public long readLong() {
        long low = readInt() & 0xffffffffL;
        long high = readInt() & 0xffffffffL;
        return low | (high << 32);
    }

    public int readInt() {
        if (readPosition + 4 > readEnd) {
            throw new IllegalStateException("End of extra data");
        }
        int value = readShortAt(readPosition) | (readShortAt(readPosition + 2) << 16);
        readPosition += 4;
        return value;
    }

    private int readShortAt(int index) {
        return (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8);
    }
}
