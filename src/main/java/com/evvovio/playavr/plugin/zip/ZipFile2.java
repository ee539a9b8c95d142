/*
 * Reads a ZIP archive through a seekable HTTP-backed stream. The constructor finds the
 * end-of-central-directory record near the end of the stream, follows the Zip64 locator when there
 * is one, and turns each central directory record into an entry in a list. getInputStream then
 * seeks to an entry's local header and checks it against the central record. It returns the
 * entry's bytes through a length-limited stream, wrapped in a deflate or bzip2 decoder when
 * needed. All header parsing shares the base stream's position, so each step either seeks or
 * depends on where the previous read stopped.
 */
package com.evvovio.playavr.plugin.zip;

import com.evvovio.playavr.plugin.constant.Numerics;
import com.evvovio.playavr.plugin.http.PartialHttpStream;
import com.evvovio.playavr.plugin.http.SeekOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.itadaki.bzip2.BZip2InputStream;

public class ZipFile2 {
    /**
     * Read-buffer size handed to InflaterInputStream for deflated entries.
     */
    private static final int InflaterBufferSize = 4 * Numerics.KiB;
    private final PartialHttpStream baseStream;
    private final List<ZipEntry2> entries = new ArrayList<ZipEntry2>();
    /**
     * Bytes that come before the archive proper. It stays 0 unless readEntries finds the central
     * directory later than its recorded offset says, and it is added to the central directory
     * offset and to every entry's local header offset.
     */
    private long offsetOfFirstEntry;
    private final ZipCoder zipCoder;

    public ZipFile2(PartialHttpStream in) throws IOException {
        if (in == null) {
            throw new NullPointerException("in is null");
        }

        this.zipCoder = ZipCoder.get(StandardCharsets.UTF_8);

        this.baseStream = in;
        // A zero-length stream is not parsed, so the entry list stays empty.
        if (baseStream.getLength() > 0) {
            readEntries();
        }
    }

    public List<ZipEntry2> getEntries() {
        // The list itself is returned, not a copy, so changes made by a caller are seen by later
        // calls.
        return entries;
    }

    /**
     * Reports the method of the first entry with a nonzero uncompressed size, so empty directory
     * or file entries are skipped. An empty archive gives 0.
     */
    public int getCompressionMethod() {
        if (entries.isEmpty())
            return 0;

        for (int i = 0; i < entries.size(); i++) {
            ZipEntry2 entry = entries.get(i);
            if (entry.getSize() != 0) {
                return entry.getCompressionMethod();
            }
        }

        // Every entry has size 0, so there is no method to report, and isSupported then returns
        // false.
        return -1;
    }

    public boolean isSupported() {
        int method = this.getCompressionMethod();
        // An archive with no entries returns 0 above, which equals STORED, so it counts as
        // supported.
        return method == ZipEntry.STORED || method == ZipEntry.DEFLATED;
    }

    public InputStream getInputStream(ZipEntry2 entry) throws IOException {
        long offset = this.offsetOfFirstEntry + entry.getOffset();
        baseStream.seek(offset, SeekOrigin.Begin);
        // readLEUint puts the bytes 50 4B 03 04 together into 0x04034b50, the expected local
        // header signature.
        long signature = (int) readLEUint();
        if (signature != 0x04034b50L) {
            throw new ZipException(String.format(
                    "Wrong local header signature at 0x%x, expected 0x%x, actual 0x%x",
                    offset, 0x04034b50, signature));
        }

        // Only the low byte of the version field is kept for the checks below.
        short extractVersion = (short) (readLEUshort() & 0x00ff);
        int localFlags = readLEUshort();
        readLEUshort(); // compression method
        readLEUshort(); // DOS time
        readLEUshort(); // DOS date
        readLEUint(); // CRC
        long compressedSize = readLEUint();
        long size = readLEUint();
        int storedNameLength = readLEUshort();
        int extraDataLength = readLEUshort();

        byte[] nameData = new byte[storedNameLength];
        baseStream.read(nameData);

        byte[] extraData = new byte[extraDataLength];
        baseStream.read(extraData);

        ZipExtraData localExtraData = new ZipExtraData(extraData);

        // If extra data contains Zip64 information, we have a Zip64 entry
        if (localExtraData.find(1)) {
            size = localExtraData.readLong();
            compressedSize = localExtraData.readLong();

            // Flag bit 3 means the sizes follow the data in a descriptor, so the local values are
            // checked only when they are nonzero.
            if ((localFlags & 8) == 8) {
                if (size != 0 && size != entry.getSize())
                    throw new ZipException("Size invalid for descriptor");
                if (compressedSize != 0 && (compressedSize != entry.getCompressedSize()))
                    throw new ZipException("Compressed size invalid for descriptor");
            }
        } else if (extractVersion >= 45) {
            // Version 45 or higher with a 0xFFFFFFFF size sentinel needs the Zip64 field, which is
            // missing here.
            if (size == 0xFFFFFFFFL || compressedSize == 0xFFFFFFFFL)
                throw new ZipException("Required Zip64 extended information missing");
        }

        if (entry.isFile()) {
            if (!entry.isCompressionMethodSupported())
                throw new ZipException("Compression method not supported");
            // Versions up to 20 and from 45 to 51 are accepted. For example 20 and 45 pass, while
            // 30 and 52 throw.
            if (extractVersion > 51 || (extractVersion > 20 && extractVersion < 45)) {
                throw new ZipException(String.format(
                        "Version required to extract this entry not supported (%d)", extractVersion));
            }
            // 0x3060 covers flag bits 5, 6, 12 and 13; an entry with any of them set is refused.
            if ((localFlags & 0x3060) != 0)
                throw new ZipException("The library does not support the zip features required to extract this entry");

        }

        // The local and central sizes are compared when there is no data descriptor, or when the
        // local header does carry sizes and the central size is nonzero.
        if ((localFlags & 8) != 8
                || ((size > 0 || compressedSize > 0) && entry.getSize() > 0)) {
            if (size != 0 && size != entry.getSize())
                throw new ZipException(String.format(
                        "Size mismatch between central header (%d) and local header (%d)", entry.getSize(), size));

            if (compressedSize != 0 && compressedSize != entry.getCompressedSize()
                    && compressedSize != 0XFFFFFFFF && compressedSize != -1)
                throw new ZipException(String.format(
                        "Compressed size mismatch between central header(%d) and local header(%d)",
                        entry.getCompressedSize(), compressedSize));
        }

        // Entry data starts after the 30 byte local header, the name and the extra data
        long streamOffset = offset + 30 + storedNameLength + extraDataLength;

        // The length comes from the central record's compressed size, because the local header may
        // hold zeros when a data descriptor is used.
        InputStream result = new PartialInputStream(this.baseStream, streamOffset, entry.getCompressedSize());
        switch (entry.getCompressionMethod()) {
            case ZipEntry.STORED:
                break;
            case ZipEntry.DEFLATED:
                /* Need to pass "true" to Inflater via InflaterInputStream.
                 * When creating these objects we can pass the required "nowrap"
                 * parameter.
                 */
                result = new InflaterInputStream(result, new Inflater(true), InflaterBufferSize);
                break;
            case ZipEntry2.BZIP2:
                result = new BZip2InputStream(result, false);
                break;
            default:
                throw new ZipException("Unsupported compression method " + entry.getCompressionMethod());
        }
        return result;
    }

    /**
     * Scans backward one byte at a time from endLocation minus minimumBlockSize, going at most
     * maximumVariableData bytes further back, and stops at the start of the stream. It returns -1
     * if endLocation is smaller than minimumBlockSize or if no match is found.
     */
    private long locateBlockWithSignature(int signature, long endLocation, int minimumBlockSize,
        int maximumVariableData) throws IOException {

        long pos = endLocation - minimumBlockSize;
        if (pos < 0) {
            return -1;
        }

        long backTest = pos - maximumVariableData;
        if (backTest < 0) {
            backTest = 0;
        }

        while (pos >= backTest) {
            // The post-decrement moves the next probe one byte earlier.
            baseStream.seek(pos--, SeekOrigin.Begin);
            if (baseStream.readLEInt() == signature) {
                // This is the position just past the 4-byte signature, so the caller can read the
                // record's fields right away.
                return baseStream.getPosition();
            }
        }

        return -1;
    }

    private int readLEUshort() throws IOException {
        int data1 = this.baseStream.read();
        if (data1 < 0) {
            // Running out of data throws an unchecked exception rather than a ZipException.
            throw new IllegalStateException("End of stream");
        }

        int data2 = this.baseStream.read();
        if (data2 < 0) {
            throw new IllegalStateException("End of stream");
        }

        return data1 | (data2 << 8);
    }

    private long readLEUint() throws IOException {
        // The low half comes first: bytes 50 4B 03 04 give 0x4b50 | (0x0403 << 16) = 0x04034b50.
        return readLEUshort() | (((long)readLEUshort()) << 16);
    }

    private long readLEUlong() throws IOException {
        return readLEUint() | (readLEUint() << 32);
    }


    private void readEntries() throws IOException {
        // Search for the End Of Central Directory.  When a zip comment is
        // present the directory may start earlier.
        // The search is limited to 64K which is the maximum size of a trailing comment field.
        long locatedCentralDirOffset = locateBlockWithSignature(
                0x06054b50, baseStream.getLength(), 22, 0xffff);
        // For a 1000-byte archive with no comment, the search starts at 978, finds the signature
        // there and returns 982.
        if (locatedCentralDirOffset < 0)
            throw new ZipException("Cannot find central directory");

        // These fields are read in EOCD order, straight after the signature the search just
        // consumed.
        int thisDiskNumber = readLEUshort();
        int startCentralDirDisk = readLEUshort();
        long entriesForThisDisk = readLEUshort();
        long entriesForWholeCentralDir = readLEUshort();
        long centralDirSize = readLEUint();
        long offsetOfCentralDir = readLEUint();
        int commentSize = readLEUshort();

        if (commentSize > 0) {
            byte[] comment = new byte[commentSize];
            baseStream.read(comment, 0, commentSize);
        }

        // A field set to all ones (0xffff or 0xffffffff) means the real value is kept in the Zip64
        // record.
        boolean isZip64 = thisDiskNumber == 0xffff ||
                startCentralDirDisk == 0xffff ||
                entriesForThisDisk == 0xffff ||
                entriesForWholeCentralDir == 0xffff ||
                centralDirSize == 0xffffffffL ||
                offsetOfCentralDir == 0xffffffffL;

        // The 20-byte Zip64 locator must end exactly where the EOCD signature begins. With
        // maximumVariableData at 0, only that one position is tested.
        long locatorOffset = locateBlockWithSignature(0x07064b50, locatedCentralDirOffset - 4, 20, 0);
        boolean zip64Found = locatorOffset >= 0;

        if (!zip64Found) {
            if (isZip64) {
                throw new ZipException("Cannot find Zip64 locator");
            }
        } else {
            // Zip64 end of central directory locator
            readLEUint(); // disk holding the Zip64 end of central directory
            long zip64EndOffset = readLEUlong();
            readLEUint(); // total number of disks

            baseStream.setPosition(zip64EndOffset);
            if (readLEUint() != 0x06064b50L) {
                throw new ZipException(String.format("Invalid Zip64 Central directory signature at %X", zip64EndOffset));
            }

            readLEUlong(); // record size
            readLEUshort(); // version made by
            readLEUshort(); // version to extract
            readLEUint(); // this disk number
            readLEUint(); // disk where the central directory starts
            // The 64-bit values here replace the 16-bit and 32-bit values read from the EOCD.
            entriesForThisDisk = readLEUlong();
            readLEUlong(); // entries in the whole central directory
            centralDirSize = readLEUlong();
            offsetOfCentralDir = readLEUlong();
        }

        // Example: EOCD found at 982, directory size 100, recorded offset 770. Since 770 < 982 -
        // 104 = 878, offsetOfFirstEntry becomes 982 - (4 + 100 + 770) = 108.
        boolean expectedNonEmbedded = offsetOfCentralDir < (locatedCentralDirOffset - (4 + centralDirSize));
        if (!zip64Found && expectedNonEmbedded) {

            offsetOfFirstEntry = (locatedCentralDirOffset - (4 + centralDirSize + offsetOfCentralDir));
            // A shift of zero or less means the sizes do not add up.
            if (offsetOfFirstEntry <= 0) {
                throw new ZipException("Invalid embedded zip archive");
            }
        }

        // Central directory records are read one after another from here, and each read leaves the
        // stream at the start of the next record.
        baseStream.seek(offsetOfFirstEntry + offsetOfCentralDir, SeekOrigin.Begin);
        for (long i = 0; i < entriesForThisDisk; i++) {
            long signature = readLEUint();
            if (signature != 0x02014b50L) {
                throw new ZipException("Wrong Central Directory signature");
            }

            // These are the fixed fields of a central record, read in their on-disk order.
            int versionMadeBy = readLEUshort();
            int versionToExtract = readLEUshort();
            int bitFlags = readLEUshort();
            int method = readLEUshort();
            long dostime = readLEUint();
            long crc = readLEUint();
            long csize = readLEUint();
            long size = readLEUint();
            int nameLen = readLEUshort();
            int extraLen = readLEUshort();
            int commentLen = readLEUshort();
            readLEUshort(); // disk number start, not used
            readLEUshort(); // internal attributes, not used
            long externalAttributes = readLEUint();
            long offset = readLEUint();
            // Flag bit 11 marks the name and comment as UTF-8.
            boolean isUnicode = (bitFlags & (1 << 11)) != 0;
            // The buffer is sized for the larger of the name and the comment, so it is used for
            // both.
            byte[] buffer = new byte[Math.max(nameLen, commentLen)];

            baseStream.read(buffer, 0, nameLen);
            String name = isUnicode ? zipCoder.toStringUTF8(buffer, nameLen) : zipCoder.toString(buffer, nameLen);
            ZipEntry2 entry = new ZipEntry2(name, versionToExtract, versionMadeBy, method, isUnicode);

            entry.setCrc(crc & 0xffffffffL);
            entry.setSize(size & 0xffffffffL);
            entry.setCompressedSize(csize & 0xffffffffL);
            entry.setFlags(bitFlags);
            entry.setDosTime(dostime);
            entry.setZipFileIndex(i);
            entry.setOffset(offset);
            entry.setExternalFileAttributes((int)externalAttributes);

            // Without a data descriptor the check byte is the top byte of the CRC; with one it is
            // bits 8 to 15 of the DOS time.
            if (!entry.hasFlag((short)0x0008)) {
                entry.setCryptoCheckValue((byte)(crc >> 24));
            } else {
                entry.setCryptoCheckValue((byte)((dostime >> 8) & 0xff));
            }

            // The name, extra field and comment are read in record order. Skipping any of them
            // would leave the stream out of place for the next signature check.
            if (extraLen > 0) {
                byte[] extraData = new byte[extraLen];
                baseStream.read(extraData, 0, extraLen);
                entry.setExtraData(extraData);
            }
            entry.processExtraData(false);

            if (commentLen > 0) {
                baseStream.read(buffer, 0, commentLen);
                entry.setComment(isUnicode ? zipCoder.toStringUTF8(buffer, commentLen) : zipCoder.toString(buffer, commentLen));
            }

            // Entries keep their central directory order, which matches the index set with
            // setZipFileIndex.
            entries.add(entry);
        }
    }

}
