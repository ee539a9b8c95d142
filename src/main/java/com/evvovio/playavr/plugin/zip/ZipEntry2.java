/*
 * Holds the fields of one ZIP directory record. The name, versions, method and Unicode flag are
 * fixed at construction, and the sizes, CRC, flags, offset and extra data are set afterwards.
 * processExtraData has to run after the sizes, offset and extra data are set, because it replaces
 * 32-bit placeholder values with the Zip64 ones.
 */
package com.evvovio.playavr.plugin.zip;

import java.util.zip.ZipEntry;

/**
 * One central directory record of a ZipFile2.
 */
public class ZipEntry2 {
    /**
     * Method 12 of the ZIP method field; java.util.zip.ZipEntry defines only STORED and DEFLATED,
     * so this one is declared here.
     */
    static final int BZIP2 = 12;

    private final String name;
    private final int versionToExtract;
    private final int versionMadeBy;
    private final int compressionMethod;
    private final boolean isUnicode;
    private long crc;
    private long size;
    private long compressedSize;
    private int flags;
    private long dosTime;
    private long zipFileIndex;
    private long offset;
    private int externalFileAttributes;
    private byte cryptoCheckValue;
    private byte[] extraData;
    private String comment;

    public ZipEntry2(String name, int versionToExtract, int versionMadeBy, int compressionMethod, boolean isUnicode) {
        this.name = name;
        this.versionToExtract = versionToExtract;
        this.versionMadeBy = versionMadeBy;
        this.compressionMethod = compressionMethod;
        this.isUnicode = isUnicode;
    }

    public String getName() { return name; }
    public int getCompressionMethod() { return compressionMethod; }
    public long getCrc() { return crc; }
    public void setCrc(long crc) { this.crc = crc; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getCompressedSize() { return compressedSize; }
    public void setCompressedSize(long compressedSize) { this.compressedSize = compressedSize; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setDosTime(long dosTime) { this.dosTime = dosTime; }
    public void setZipFileIndex(long zipFileIndex) { this.zipFileIndex = zipFileIndex; }
    public long getOffset() { return offset; }
    public void setOffset(long offset) { this.offset = offset; }
    public void setExternalFileAttributes(int externalFileAttributes) { this.externalFileAttributes = externalFileAttributes; }
    public void setCryptoCheckValue(byte cryptoCheckValue) { this.cryptoCheckValue = cryptoCheckValue; }
    public void setExtraData(byte[] extraData) { this.extraData = extraData; }
    public void setComment(String comment) { this.comment = comment; }

    /**
     * The mask is widened to int before the AND: flags 0x0809 with mask 0x0008 gives 0x0008, so
     * the result is true.
     */
    public boolean hasFlag(short flag) {
        return (flags & flag) != 0;
    }

    /**
     * A name ending in a slash, or the MS-DOS directory attribute, marks a directory.
     */
    public boolean isDirectory() {
        // For example, the name "docs" with attributes 0x10 counts as a directory, and "docs/"
        // counts as one whatever its attributes are.
        return name.endsWith("/") || (externalFileAttributes & 0x10) != 0;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public boolean isCompressionMethodSupported() {
        return compressionMethod == ZipEntry.STORED
                || compressionMethod == ZipEntry.DEFLATED
                || compressionMethod == BZIP2;
    }

    /**
     * Takes the sizes and the offset from the Zip64 extra field (tag 1). A local header holds both
     * sizes; a central record holds, in order, only the fields whose 32-bit value is 0xFFFFFFFF.
     */
    public void processExtraData(boolean localHeader) {
        // A null extraData gives an empty reader, so find fails and the header values stay as they
        // are.
        var extra = new ZipExtraData(extraData);
        if (!extra.find(1)) {
            return;
        }
        // The reads must follow the field layout: size, then compressed size, then offset.
        // Skipping a field that is not 0xFFFFFFFF keeps the next read aligned, so a central record
        // with only compressedSize at 0xFFFFFFFF puts the block's first eight bytes into
        // compressedSize. If the block is too short, ZipExtraData throws IllegalStateException.
        if (localHeader || size == 0xffffffffL) {
            size = extra.readLong();
        }
        if (localHeader || compressedSize == 0xffffffffL) {
            compressedSize = extra.readLong();
        }
        // A local header holds no offset, so the offset is taken only from a central record.
        if (!localHeader && offset == 0xffffffffL) {
            offset = extra.readLong();
        }
    }
}
