/*
 * Presents a remote HTTP resource as a seekable InputStream built from byte-range requests.
 * createAsync sends a plain GET only to learn Content-Length, then builds the stream with a cache
 * no larger than the resource. Each read copies what it can from the cached window. It sends
 * larger remainders straight to the network and otherwise refills the window. httpReadAsync keeps
 * one open response body and reuses it while position equals readPosition; otherwise it opens a
 * new Range request. Closing cancels the token source and closes that body.
 */
package com.evvovio.playavr.plugin.http;

import android.text.TextUtils;

import com.evvovio.playavr.plugin.async.CancellationToken;
import com.evvovio.playavr.plugin.async.CancellationTokenRegistration;
import com.evvovio.playavr.plugin.async.CancellationTokenSource;
import com.evvovio.playavr.plugin.async.Task;
import com.evvovio.playavr.plugin.async.TimeoutController;
import com.evvovio.playavr.plugin.constant.Numerics;
import com.evvovio.playavr.plugin.ext.CloseableExtension;
import com.evvovio.playavr.plugin.utility.Logger;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

public class PartialHttpStream extends InputStream implements Closeable {

    public static final String TAG = "NDM::PartialHttpStream";
    /**
     * 80 KiB = 81920 bytes. The constructor shrinks it to the resource length when the resource is
     * smaller.
     */
    private static final int CacheLen = 80 * Numerics.KiB;

    /**
     * Number of valid bytes in cache, which holds the resource range [cachePosition, cachePosition
     * + cacheCount). It is zero until the first refill, so early lookups miss.
     */
    private int cacheCount;
    private long cachePosition;
    private final byte[] cache;

    /**
     * Cache capacity: CacheLen, or the resource length when that is smaller, so a refilled window
     * can sit inside the resource.
     */
    private final int cacheLength;
    private final long length;

    private final String url;
    private final HttpClient httpClient;

    /**
     * Open body from the last ranged request. readPosition is the resource offset of its next
     * unread byte, and the body is reused only when a read starts exactly there.
     */
    private InputStream readStream;
    private long readPosition;

    /**
     * Cancelled on close to abort a pending request or body read. It is linked to the caller's
     * token when that token can be cancelled.
     */
    private CancellationTokenSource cts;
    private boolean closed;

    public long getPosition() {
        return position;
    }

    public void setPosition(long value) {
        position = value;
    }

    /**
     * Logical read offset. seek, skip and setPosition move it without touching the HTTP body, and
     * no bound is checked.
     */
    private long position;

    public long getLength() {
        return length;
    }

    /**
     * Counts ranged requests opened by httpReadAsync. The length probe in createAsync is not
     * counted.
     */
    private int httpRequestsCount;

    public int getHttpRequestsCount() {
        return httpRequestsCount;
    }

    private long httpBytesReadCount;

    public long getHttpBytesReadCount() {
        return httpBytesReadCount;
    }

    /**
     * The probe's body is never read; the try block closes the response once the header is parsed.
     * A missing Content-Length falls back to "0", which ends in the exception below, and a
     * non-numeric value makes parseLong throw.
     */
    public static Task<PartialHttpStream> createAsync(
            String url,
            HttpClient httpClient,
            CancellationToken cancellationToken) throws IOException {
        if (TextUtils.isEmpty(url))
            throw new IllegalStateException("url empty");

        try (
                Response response = Task.await(httpClient.sendAsync(
                        new Request.Builder().url(url).build(),
                        cancellationToken))) {
            var contentLengthStr = response.header("Content-Length", "0");
            var length = Long.parseLong(contentLengthStr);
            if (length == 0)
                throw new IllegalStateException("Can't get content length");

            return Task.fromResult(new PartialHttpStream(
                    url,
                    length,
                    httpClient,
                    CacheLen,
                    cancellationToken));
        }

    }


    private PartialHttpStream(
            String url,
            long length,
            HttpClient httpClient,
            int cacheLength,
            CancellationToken cancellationToken) {
        // A 10 000-byte resource, for example, gets a 10 000-byte cache instead of 81 920 bytes.
        if (length < cacheLength)
            cacheLength = (int) length;

        this.url = url;
        this.length = length;
        this.httpClient = httpClient;

        this.cts = cancellationToken.canBeCancelled()
                ? CancellationTokenSource.createLinkedTokenSource(cancellationToken)
                : new CancellationTokenSource();

        this.cacheLength = cacheLength;
        this.cache = new byte[cacheLength];
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        var r = read(b, 0, 1);
        // The multi-byte read signals the end with 0, so 0 is mapped to -1. The mask turns the
        // signed byte into 0 to 255.
        return r == 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        var start = position;
        var r = readFromCache(b, off, len);

        position += r;

        off += r;
        len -= r;
        // Whatever is still missing after a cache hit goes straight into the caller's buffer when
        // it exceeds the cache capacity, and the cache stays as it was.
        if (len > cacheLength) {
            position += httpRead(b, off, len);
        } else if (len > 0) {
            // refill the cache, keeping the cache window inside the stream
            cachePosition = position;
            // With length 1 000 000 and cacheLength 81 920, a read at 990 000 would end the window
            // at 1 071 920. The window therefore moves back to 918 080, and the wanted bytes sit
            // at cache offset 71 920.
            if (cachePosition + cacheLength > length)
                cachePosition = length - cacheLength;
            // httpRead fetches from position, so position is moved to the window start for the
            // refill and then restored to just after the cache hit before copying.
            position = cachePosition;
            cacheCount = httpRead(cache, 0, cacheLength);
            position = start + r;
            var rcs = readFromCache(b, off, len);
            position += rcs;
        }


        // At or past the end nothing is copied, and 0 is returned rather than -1.
        return (int) (position - start);
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        return readNBytes((int) (length - position));
    }

    @Override
    public byte[] readNBytes(int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException("len < 0");
        }

        byte[] b = new byte[len];
        var l = len;
        while (l > 0) {
            var n = read(b, len - l, l);
            // A read of 0 means the end was reached before len bytes arrived.
            if (n < 1){
                throw new IllegalStateException("End of stream");
            }

            l -= n;
        }
        return b;
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        // Fail fast (even if len == 0)
        Objects.checkFromIndexSize(off, len, b.length);
        // Unlike readNBytes(int), this stops quietly at the end and returns the shorter count.
        int n = 0;
        while (n < len) {
            int count = read(b, off + n, len - n);
            // read gives 0 at the end of the stream.
            if (count <= 0)
                break;
            n += count;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // seek gives the new position; skip gives the bytes skipped, which are never clamped.
        seek(n, SeekOrigin.Current);
        return n;
    }

    /**
     * skip always returns n, so for a positive n the first branch ends the loop after one pass,
     * and no byte is read to probe the end.
     */
    public void skipNBytes(long n) throws IOException {
        while (n > 0) {
            long ns = skip(n);
            if (ns > 0 && ns <= n) {
                // adjust number to skip
                n -= ns;
            } else if (ns == 0) { // no bytes skipped
                // read one byte to check for EOS
                if (read() == -1) {
                    throw new EOFException();
                }
                // one byte read so decrement number to skip
                n--;
            } else { // skipped negative or too many bytes
                throw new IOException("Unable to skip exactly");
            }
        }
    }

    @Override
    public int available() throws IOException {
        // Counts only the cached bytes from position onward, with no network access. It gives 0
        // when position lies outside the window.
        if (cachePosition <= position && cachePosition + cacheCount > position)
            return cacheCount - (int) (position - cachePosition);
        else
            return 0;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        cts.cancel();
        cts.close();
        cts = null;

        closeReadStream();
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 0x0201, which is 513. Fewer than 4 remaining bytes
     * make readNBytes throw.
     */
    public int readLEInt() throws IOException {
        byte[] bytes = readNBytes(4);
        int i = (bytes[0] & 0xff)
                | ((bytes[1] & 0xff) << 8)
                | ((bytes[2] & 0xff) << 16)
                | ((bytes[3] & 0xff) << 24);
        return i;
    }

    public long readLELong() throws IOException {
        byte[] bytes = readNBytes(8);
        // Masking with 0xffL keeps a byte such as 0xff from being sign-extended into the higher
        // bits before the shift.
        long i = ((bytes[0] & 0xffL) << 0) |
                ((bytes[1] & 0xffL) << 8) |
                ((bytes[2] & 0xffL) << 16) |
                ((bytes[3] & 0xffL) << 24) |
                ((bytes[4] & 0xffL) << 32) |
                ((bytes[5] & 0xffL) << 40) |
                ((bytes[6] & 0xffL) << 48) |
                ((bytes[7] & 0xffL) << 56);
        return i;
    }

    /**
     * Follows the same steps as read(byte[], int, int), awaiting httpReadAsync directly. The
     * returned Task is already complete.
     */
    public Task<Integer> readAsync(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        var start = position;

        var r = readFromCache(b, off, len);

        position += r;

        off += r;
        len -= r;
        if (len > cacheLength) {
            position += Task.await(httpReadAsync(b, off, len));
        } else if (len > 0) {
            // refill the cache, keeping the cache window inside the stream
            cachePosition = position;
            if (cachePosition + cacheLength > length)
                cachePosition = length - cacheLength;
            position = cachePosition;
            cacheCount = Task.await(httpReadAsync(cache, 0, cacheLength));
            position = start + r;
            var rcs = readFromCache(b, off, len);
            position += rcs;

        }

        return Task.fromResult((int) (position - start));
    }

    public long seek(long offset, SeekOrigin origin) {
        switch (origin) {
            case End:
                // No clamping is done: End with offset -4 gives length - 4, and offsets beyond the
                // resource are kept.
                position = length + offset;
                break;
            case Begin:
                position = offset;
                break;
            case Current:
                position = position + offset;
                break;
        }
        return position;
    }

    private int readFromCache(byte[] b, int offset, int length) {
        // A hit needs cachePosition <= position < cachePosition + cacheCount. The parameter length
        // here is the requested count, not the resource length.
        if (cachePosition > position || cachePosition + cacheCount <= position)
            return 0;
        var cacheOffset = (int) (position - cachePosition);
        var toRead = Math.min(cacheCount - cacheOffset, length);
        System.arraycopy(cache, cacheOffset, b, offset, toRead);
        return toRead;
    }

    private int httpRead(byte[] buffer, int offset, int count) throws IOException {
        return Task.await(httpReadAsync(buffer, offset, count));
    }

    private Task<Integer> httpReadAsync(byte[] buffer, int offset, int count) throws IOException {
        var cancellationToken = cts.token();
        // open a new ranged request unless the current stream continues at the wanted position
        if (readPosition != position || readStream == null) {
            closeReadStream();
            var start = position;
            // The trim happens only when a new request is opened. At length 1000 and position 950,
            // a count of 100 becomes 50.
            if (position + count > length)
                count = (int) (length - position);

            readPosition = start;
            httpRequestsCount += 1;

            // The range is open-ended, bytes=start-, so the body runs to the end and later
            // sequential reads continue on it.
            var httpRequest = new Request.Builder()
                    .url(url)
                    .addHeader("Range", new RangeHeaderValue(start).toString())
                    .build();

            var response = Task.await(httpClient.sendAsync(httpRequest, cancellationToken));
            // Any status other than 206, including a 200 from a server that ignores Range, yields
            // 0 bytes and leaves readStream null, so the next read sends a new request.
            if (response.code() != HttpStatusCode.PartialContent) {
                response.close();
                return Task.fromResult(0);
            }

            readStream = response.body().byteStream();
        }

        var result = Task.await(readStreamAsync(readStream, buffer, offset, count, cancellationToken));
        // Advancing readPosition lets a later call at the same position reuse this body.
        readPosition += result;
        return Task.fromResult(result);
    }

    /**
     * Fills buffer until count bytes arrive or a read returns 0 or -1, adding each chunk to
     * httpBytesReadCount. The total it returns may be less than count.
     */
    private Task<Integer> readStreamAsync(
            InputStream stream,
            byte[] buffer,
            int offset,
            int count,
            CancellationToken cancellationToken) throws IOException {
        int bytesRead = 0;
        // the stream is closed when the read timeout elapses
        try (var controller = new TimeoutController(cancellationToken);
             @SuppressWarnings("unused")
             CancellationTokenRegistration registration = controller
                     .timeout(httpClient.readTimeoutMillis(), TimeUnit.MILLISECONDS)
                     .register(() -> CloseableExtension.uncheckedClose(stream))) {

            while (true) {
                int nextBytesRead = stream.read(buffer, offset, count);
                // A read of 0, or -1 at the end of the body, ends the loop before it is counted.
                if (nextBytesRead <= 0)
                    break;
                offset += nextBytesRead;
                count -= nextBytesRead;

                bytesRead += nextBytesRead;
                httpBytesReadCount += nextBytesRead;

                // A fully served request ends the loop without another read that could block on
                // the open body.
                if (count <= 0)
                    break;
            }
        }

        return Task.fromResult(bytesRead);
    }

    /**
     * Close errors are logged rather than thrown, so close() and the opening of a new range
     * request still go ahead.
     */
    private void closeReadStream() {
        try {
            var rs = readStream;
            if (rs != null) {
                rs.close();
                readStream = null;
            }
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
    }
}
