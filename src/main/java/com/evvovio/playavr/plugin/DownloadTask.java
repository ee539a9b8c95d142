/*
 * Downloads one dependency, either as a single file or as a zip archive unpacked into per-entry
 * sub-files, with retries and resume. executeAsync runs continueDownloadFileAsync inside
 * executeWithRetryAsync, and any RestartDownloadError falls back to restartDownloadAsync, which
 * picks downloadFileAsync or downloadZipArchiveAsync by type. Every path copies bytes through
 * downloadStreamAsync into a presized RandomAccessFile. That method reports progress, saves a
 * DownloadProgress JSON to metaPath for resumable files, and sets resetAttempts, which the retry
 * loop reads to restore its budget. Single files are written to tmpPath and moved to fullPath by
 * completeDownload.
 */
package com.evvovio.playavr.plugin;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evvovio.playavr.plugin.arg.CreateSubFileArgs;
import com.evvovio.playavr.plugin.async.CancellationToken;
import com.evvovio.playavr.plugin.async.Task;
import com.evvovio.playavr.plugin.async.TimeoutController;
import com.evvovio.playavr.plugin.constant.Numerics;
import com.evvovio.playavr.plugin.delegate.CheckedFunc1;
import com.evvovio.playavr.plugin.delegate.IProgress;
import com.evvovio.playavr.plugin.ext.CloseableExtension;
import com.evvovio.playavr.plugin.http.HttpClient;
import com.evvovio.playavr.plugin.http.HttpStatusCode;
import com.evvovio.playavr.plugin.http.PartialHttpStream;
import com.evvovio.playavr.plugin.http.RangeHeaderValue;
import com.evvovio.playavr.plugin.property.Properties;
import com.evvovio.playavr.plugin.result.ContentResult;
import com.evvovio.playavr.plugin.result.DetailedContentError;
import com.evvovio.playavr.plugin.result.ExceptionContentError;
import com.evvovio.playavr.plugin.result.GeneralContentError;
import com.evvovio.playavr.plugin.result.HttpStatusCodeError;
import com.evvovio.playavr.plugin.result.RestartDownloadError;
import com.evvovio.playavr.plugin.type.DependencyType;
import com.evvovio.playavr.plugin.type.SubFileState;
import com.evvovio.playavr.plugin.utility.DateUtility;
import com.evvovio.playavr.plugin.utility.FileUtility;
import com.evvovio.playavr.plugin.utility.JsonConvert;
import com.evvovio.playavr.plugin.utility.Logger;
import com.evvovio.playavr.plugin.utility.MapUtility;
import com.evvovio.playavr.plugin.utility.StringUtility;
import com.evvovio.playavr.plugin.zip.ZipFile2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance serves one Dependency; paths, size, type and url are read from it once in the
 * constructor, and resetAttempts and downloadTotalSize are mutable state shared between the retry
 * loop and the download methods.
 */
public class DownloadTask {

    public final static String TAG = "NDM::DownloadTask";

    /**
     * Files smaller than this are never resumed: useContinue stays false, so no progress file is
     * written and continueDownloadFileAsync always asks for a restart.
     */
    private final int MIN_SIZE_TO_USE_CONTINUE = 10 * Numerics.MiB;
    private final int IO_BUFFER_SIZE = 16 * Numerics.KiB;
    /**
     * After roughly this many bytes the temp file is synced and the progress JSON rewritten; with
     * full 16 KiB reads that is once every 64 reads.
     */
    private final int BYTES_WRITTEN_TO_SAVE_PROGRESS = Numerics.MiB;
    /**
     * Attempts allowed in a row without any written data: five attempts with backoff delays of 1,
     * 2, 4 and 8 seconds between them.
     */
    private final int ATTEMPT_COUNT = 5;

    private final HttpClient httpClient;
    private final IProgress<Long> progress;
    private final Map<String, String> headers = new HashMap<>();
    /**
     * True only for File dependencies of at least 10 MiB; zip archives never qualify because size
     * stays 0 for them.
     */
    private final boolean useContinue;
    private final Dependency dependency;

    /**
     * Set by downloadStreamAsync after each chunk and consumed by executeWithRetryAsync, so a
     * failed attempt that still made progress does not use up the retry budget.
     */
    private boolean resetAttempts;
    private String fullPath;
    private String tmpPath;
    private String metaPath;
    private long size;
    /**
     * Bytes of zip sub-files already finished; the per-entry progress wrapper adds it to the
     * current entry's position.
     */
    private long downloadTotalSize;
    private DependencyType type;
    private String url;

    public DownloadTask(Dependency dependency, IProgress<Long> progress) {

        this.dependency = dependency;
        this.httpClient = dependency.getManager().getHttpClient();
        this.type = dependency.getType();
        this.url = dependency.getUrl();

        // Only File dependencies get paths and an expected size; for other types these fields keep
        // their defaults (null paths, size 0).
        if (this.type ==  DependencyType.File) {
            this.fullPath = dependency.getFullPath();
            this.tmpPath = dependency.getTmpPath();
            this.metaPath = dependency.getMetaPath();
            this.size = dependency.getSize();
        }

        this.useContinue = dependency.getType() ==  DependencyType.File &&
                this.size >= MIN_SIZE_TO_USE_CONTINUE;

        // Headers the dependency expects on the response; checkHeaders fails a download if any of
        // them is missing or has another value.
        MapUtility.addRange(dependency.getHeaders(), this.headers);

        this.progress = progress;

        if (this.progress != null) {
            // An initial 0 lets observers start from zero before any network work happens.
            this.progress.report(0L);
        }
    }

    /**
     * Returns the final result of all attempts; a cancelled token surfaces as a
     * CancellationException rather than as an error result.
     */
    public Task<ContentResult> executeAsync(CancellationToken token) throws IOException {

        var result = Task.await(executeWithRetryAsync(t -> {

            var r = Task.await(continueDownloadFileAsync(t));
            // Only a RestartDownloadError triggers a full download inside the same attempt. Zip
            // archives and small files always take this path, because continueDownloadFileAsync
            // returns that error for them straight away. Other errors go back to the retry loop
            // unchanged.
            if (r.getIsError() && r.getError() instanceof RestartDownloadError) {
                Logger.log(TAG, String.format("DownloadTask.continueDownloadFileAsync id = %s completed with error %s",
                        dependency.getId(), r.getError().toString()));
                r = Task.await(restartDownloadAsync(t));
            }

            return Task.fromResult(r);
        }, token));

        return Task.fromResult(result.getIsError() ? ContentResult.Error(result.getError()) : result);
    }

    /**
     * Runs the action until it succeeds, fails with a non-transient error, or runs out of
     * attempts. Thrown exceptions other than cancellation count as failures wrapped in
     * ExceptionContentError. Between attempts it waits for the current delay, then doubles it.
     */
    private Task<ContentResult> executeWithRetryAsync(CheckedFunc1<CancellationToken, Task<ContentResult>> action,
                                                      CancellationToken token) throws IOException {

        // delay in seconds, doubled after every retry
        long timeout = 1;
        int failed = 0;
        int attemptsLeft = ATTEMPT_COUNT;

        while (true) {
            ContentResult result;
            try {
                result = Task.await(action.apply(token));
                if (result.getIsSuccessful()) {
                    return Task.fromResult(result);
                } else if (!result.getError().getIsTransient()) {
                    return Task.fromResult(result);
                }
            } catch (Exception ex) {
                // Cancellation is rethrown so it stops the whole download instead of being
                // retried.
                if (ex instanceof CancellationException) {
                    throw ex;
                }
                Logger.logException(TAG, ex);
                result = ContentResult.Error(new ExceptionContentError(ex));
            }

            // If the failed attempt wrote at least one chunk, the delay and counters start over.
            // Because the decrement below then leaves 4, a download that keeps making progress on
            // each attempt is retried without limit.
            if (resetAttempts) {
                resetAttempts = false;
                timeout = 1;
                failed = 0;
                attemptsLeft = ATTEMPT_COUNT;
            }

            // Pre-decrement check: with 5 attempts the counter reaches 0 on the fifth failure, so
            // the result of that fifth attempt is returned.
            if (--attemptsLeft <= 0) {
                Logger.logError(TAG, String.format("DownloadTask.executeWithRetryAsync failed id = %s url = %s",
                        dependency.getId(), dependency.getUrl()));
                return Task.fromResult(result);
            }

            failed++;
            Logger.logWarning(TAG, String.format("DownloadTask.executeWithRetryAsync id = %s retry #%d/%d",
                    dependency.getId(), failed, ATTEMPT_COUNT));

            // The delay takes the token, so cancelling during backoff ends the wait.
            Task.await(Task.delay(timeout, TimeUnit.SECONDS, token));

            timeout *= 2;
        }
    }

    @SneakyThrows
    private Task<ContentResult> continueDownloadFileAsync(CancellationToken token) throws IOException {

        if (this.type != DependencyType.File) {
            return Task.fromResult(ContentResult.Error(RestartDownloadError.Default));
        }

        var file = new File(this.fullPath);
        // A file already at fullPath with the expected length counts as done without any network
        // request.
        if (file.exists() && file.length() == this.size) {
            if (this.progress != null) {
                this.progress.report(this.size);
            }
            return Task.fromResult(ContentResult.Ok());
        }

        if (!this.useContinue) {
            return Task.fromResult(ContentResult.Error(new RestartDownloadError("File is too small to continue download")));
        }

        var tmpFile = new File(this.tmpPath);
        if (!tmpFile.exists()) {
            return Task.fromResult(ContentResult.Error(new RestartDownloadError("tmpPath file %s doesn't exist".formatted(tmpPath))));
        }

        // The registration closes the file if the token is cancelled, so a blocked write fails;
        // try-with-resources removes the registration before closing the file.
        try (var fileAccess = new RandomAccessFile(tmpFile, "rw");
                var registration = token.register(() -> CloseableExtension.uncheckedClose(fileAccess))) {

            // downloadFileAsync presizes the temp file to the full size, so any other length means
            // it does not belong to a matching download.
            if (fileAccess.length() != this.size) {
                return Task.fromResult(ContentResult.Error(new RestartDownloadError("tmpPath file %s length(%d) != size(%d)".
                        formatted(tmpPath, fileAccess.length(), this.size))));
            }

            var metaFile = new File(this.metaPath);
            if (!metaFile.exists()) {
                return Task.fromResult(ContentResult.Error(new RestartDownloadError("metaPath file %s doesn't exist".formatted(metaPath))));
            }

            var meta = JsonConvert.deserializeObject(metaFile, DownloadProgress.class);
            if (!meta.hasProgress()) {
                Logger.log(TAG, String.format("DownloadTask.continueDownloadFileAsync failed, reason: %s, id = %s",
                        "!meta.hasProgress()", dependency.getId()));
                return Task.fromResult(ContentResult.Error(new RestartDownloadError("metaPath file %s doesn't have progress".formatted(metaPath))));
            }

            // Example: size 50 MiB with 20 MiB saved gives remainingBytes of 30 MiB, a range
            // request from offset 20 MiB, and an expected Content-Length of 30 MiB.
            var downloaded = meta.DownloadedSize;
            var remainingBytes = this.size - downloaded;
            if (remainingBytes == 0) {
                if (this.progress != null) {
                    this.progress.report(this.size);
                }
                this.completeDownload(tmpFile, file, metaFile);
                return Task.fromResult(ContentResult.Ok());
            }

            // Identity encoding keeps the server's byte offsets and Content-Length equal to the
            // bytes written to disk.
            var builder = new Request.Builder()
                    .url(url)
                    .addHeader("Accept-Encoding", "identity")
                    .addHeader("Range", new RangeHeaderValue(downloaded).toString());

            // The ETag is preferred as the precondition; Last-Modified is used only when no ETag
            // was saved.
            if (meta.hasEtag()) {
                builder.addHeader("If-Match", meta.Etag);
            } else if (meta.hasLastModified()) {
                builder.addHeader("If-Unmodified-Since", DateUtility.valueOf(meta.LastModified));
            }

            var request = builder.build();

            try (var response = Task.await(this.httpClient.sendAsync(request, token))) {

                // the server ignored the range or the precondition failed
                if (response.code() == HttpStatusCode.OK || response.code() == HttpStatusCode.PreconditionFailed) {
                    return Task.fromResult(ContentResult.Error(new RestartDownloadError("Response code %d".formatted(response.code()))));
                }

                // Any other non-206 status is returned as an HTTP error for the retry loop instead
                // of forcing a restart.
                if (response.code() != HttpStatusCode.PartialContent) {
                    return Task.fromResult(ContentResult.Error(new HttpStatusCodeError(response.code())));
                }

                // A missing Content-Length parses as 0. The remainingBytes == 0 case returned
                // earlier, so a missing header here always forces a restart.
                if (Long.parseLong(response.header("Content-Length", "0")) != remainingBytes) {
                    return Task.fromResult(ContentResult.Error(new RestartDownloadError("HttpHeaders.ContentLength != remainingBytes")));
                }

                // The response must carry the same ETag as the saved one; otherwise bytes from a
                // different version would be joined onto the old ones.
                if (meta.hasEtag() && !TextUtils.equals(meta.Etag, response.header("ETag", null))) {
                    return Task.fromResult(ContentResult.Error(new RestartDownloadError("HttpHeaders.ETag != meta.Etag")));
                }

                if (!meta.hasEtag() && meta.hasLastModified()
                        && !meta.LastModified.equals(DateUtility.parseDate(response.header("Last-Modified", null)))) {
                    return Task.fromResult(ContentResult.Error(new RestartDownloadError("HttpHeaders.LastModified != meta.LastModified")));
                }

                // The expected headers are checked before any byte is written, so a mismatch
                // leaves the partial file as it was.
                var result = checkHeaders(response, this.headers);
                if (result.getIsError()) {
                    return Task.fromResult(result);
                }

                var stream = response.body().byteStream();
                // Seeking to the saved offset makes downloadStreamAsync compute its remaining
                // count as size minus downloaded.
                fileAccess.seek(downloaded);
                // The loaded meta object is reused, so the Etag and LastModified it was loaded
                // with are saved again with each new offset.
                result = Task.await(downloadStreamAsync(stream, fileAccess, this.progress, meta, token));
                if (result.getIsError()) {
                    return Task.fromResult(result);
                }
                this.completeDownload(tmpFile, file, metaFile);
                return Task.fromResult(ContentResult.Ok());
            }
        }
    }

    /**
     * Starts a download from scratch according to the dependency type; types other than File and
     * ZipArchive return a detailed error.
     */
    private Task<ContentResult> restartDownloadAsync(CancellationToken token) throws IOException {

        var result = switch (this.type) {
            case File -> Task.await(this.downloadFileAsync(token));
            case ZipArchive -> Task.await(this.downloadZipArchiveAsync(token));
            default -> ContentResult.Error(new DetailedContentError("Unsupported download type.", "Type: " + this.type));
        };

        return Task.fromResult(result);
    }

    @SneakyThrows
    private Task<ContentResult> downloadFileAsync(CancellationToken token) throws IOException {

        var tmpFile = new File(this.tmpPath);

        var dir = tmpFile.getParentFile();
        if (dir != null) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        FileUtility.safeDelete(tmpFile);
        var metaFile = new File(this.metaPath);
        FileUtility.safeDelete(metaFile);

        var request = new Request.Builder()
                .url(this.url)
                .addHeader("Accept-Encoding", "identity")
                .build();

        try (var response = Task.await(this.httpClient.sendAsync(request, token))) {

            if (response.code() != HttpStatusCode.OK) {
                return Task.fromResult(ContentResult.Error(new HttpStatusCodeError(response.code())));
            }

            // A missing Content-Length parses as 0, so it fails this check unless the expected
            // size is also 0.
            long contentLength = Long.parseLong(response.header("Content-Length", "0"));
            if (contentLength != this.size) {
                return Task.fromResult(ContentResult.Error(new DetailedContentError("Unexpected content length. Check for updates",
                        String.format("Actual '%d'. Expected '%d'", contentLength, this.size))));
            }

            var result = checkHeaders(response, this.headers);
            if (result.getIsError()) {
                return Task.fromResult(result);
            }

            // The response's validators are stored so that a later resume can send If-Match or
            // If-Unmodified-Since.
            var meta = new DownloadProgress();
            meta.Etag = response.header("ETag", null);
            meta.LastModified = DateUtility.parseDate(response.header("Last-Modified", null));

            var stream = response.body().byteStream();
            try (
                    var fileAccess = new RandomAccessFile(tmpFile, "rw");
                    var registration = token.register(() -> CloseableExtension.uncheckedClose(fileAccess));
            ) {
                // Presizing the file gives downloadStreamAsync its byte count (length minus
                // position 0). It is also the length that continueDownloadFileAsync checks later.
                fileAccess.setLength(this.size);

                result = Task.await(downloadStreamAsync(stream, fileAccess, this.progress, meta, token));
                if (result.getIsError()) {
                    return Task.fromResult(result);
                }

                this.completeDownload(tmpFile, new File(this.fullPath), metaFile);
                return Task.fromResult(ContentResult.Ok());
            }
        }
    }

    /**
     * Copies from the stream until the file pointer reaches the file length, so the caller must
     * set the length and the position first. It reports the absolute position as progress, and it
     * returns an error when the stream ends early.
     */
    private Task<ContentResult> downloadStreamAsync(InputStream stream,
                                                    RandomAccessFile fileAccess,
                                                    IProgress<Long> progress,
                                                    DownloadProgress meta,
                                                    CancellationToken token) throws IOException {

        // Each read gets a token from the controller with the client's read timeout. The
        // registration closes the stream when that token is cancelled, so a stalled read ends with
        // an exception; reset() runs once a read returns.
        try (var timeoutToken = new TimeoutController(token)) {

            var buffer = new byte[IO_BUFFER_SIZE];
            var remainingBytes = fileAccess.length() - fileAccess.getFilePointer();
            // Counts down from 1 MiB; each time it reaches zero or below, it is topped up and
            // progress is saved.
            var bytesWritten = this.BYTES_WRITTEN_TO_SAVE_PROGRESS;

            while (remainingBytes > 0) {
                var t = timeoutToken.timeout(this.httpClient.readTimeoutMillis(), TimeUnit.MILLISECONDS);
                try (var r = t.register(() -> CloseableExtension.uncheckedClose(stream))) {
                    var bytes = stream.read(buffer);
                    timeoutToken.reset();

                    // The subtraction comes before the check: a read returning -1 with 100 bytes
                    // left makes remainingBytes 101, which is still positive, so the error result
                    // is returned.
                    remainingBytes -= bytes;
                    if (bytes <= 0 && remainingBytes > 0) {
                        return Task.fromResult(ContentResult.Error(new GeneralContentError("Unexpected end of stream", true)));
                    }
                    fileAccess.write(buffer, 0, bytes);
                    bytesWritten -= bytes;
                    // DownloadedSize holds the absolute file offset, not the bytes of this
                    // attempt, which is what a resume seeks to.
                    long currentPos = meta.DownloadedSize = fileAccess.getFilePointer();
                    if (progress != null) {
                        progress.report(currentPos);
                    }
                    // The data is synced to disk before the JSON is written, so the saved offset
                    // never points past bytes that are actually stored.
                    if (this.useContinue && bytesWritten <= 0) {
                        bytesWritten += this.BYTES_WRITTEN_TO_SAVE_PROGRESS;
                        fileAccess.getFD().sync();
                        JsonConvert.serializeObject(new File(this.metaPath), meta);
                    }
                } catch (Exception ex) {
                    // If cancellation was requested, the cancellation is thrown instead of the I/O
                    // error caused by closing the stream or file. Otherwise the original
                    // exception, such as a read-timeout close, reaches the retry loop.
                    token.throwIfCancellationRequested();
                    throw ex;
                }

                // Reached only after a chunk was written, which tells the retry loop the attempt
                // made progress.
                resetRetryAttempts();
            }
            long downloadedSize = meta.DownloadedSize = fileAccess.length();
            if (progress != null) {
                progress.report(downloadedSize);
            }
        }

        return Task.fromResult(ContentResult.Ok());
    }

    /**
     * Validates the archive with a plain GET, checking the status, a non-zero Content-Length and
     * the expected headers, then closes it. It then reads the archive through PartialHttpStream
     * and syncs the dependency's sub-files with the entries (remove, create, modify). Finally it
     * extracts every entry whose sub-file state is None, saving manager state after each phase.
     */
    @SneakyThrows
    private Task<ContentResult> downloadZipArchiveAsync(CancellationToken token) throws IOException {

        var request = new Request.Builder()
                .url(this.url)
                .addHeader("Accept-Encoding", "identity")
                .build();

        try (var response = Task.await(this.httpClient.sendAsync(request, token))) {

            if (response.code() != HttpStatusCode.OK) {
                return Task.fromResult(ContentResult.Error(new HttpStatusCodeError(response.code())));
            }

            long contentLength = Long.parseLong(response.header("Content-Length", "0"));
            // This throws instead of returning a result, so the retry loop records it as an
            // ExceptionContentError.
            if (contentLength == 0) {
                throw new IOException("Can't get content length");
            }

            var result = checkHeaders(response, this.headers);
            if (result.getIsError()) {
                return Task.fromResult(result);
            }
        }

        token.throwIfCancellationRequested();

        try (var stream = Task.await(PartialHttpStream.createAsync(this.url, this.httpClient, token))) {

            var archiveFile = new ZipFile2(stream);

            if (!archiveFile.isSupported()) {
                return Task.fromResult(ContentResult.Error(new GeneralContentError("Zip format is not supported.")));
            }

            // Directory entries are dropped, and each file entry is keyed by the id derived from
            // its name.
            var entries = archiveFile.getEntries().stream()
                    .filter(e -> !e.isDirectory())
                    .map(e -> new AbstractMap.SimpleEntry<>(StringUtility.getZipEntryIdByName(e.getName()), e))
                    .collect(Collectors.toList());

            // When two entry names give the same id, the map keeps the first entry.
            var map = entries.stream().collect(
                    Collectors.toMap(
                            AbstractMap.SimpleEntry::getKey,
                            AbstractMap.SimpleEntry::getValue,
                            (a, b) -> a,
                            HashMap::new));

            var subFiles = dependency.getSubFiles();
            List<String> createIds = new ArrayList<>();
            List<String> removeIds = new ArrayList<>();
            List<String> modifyIds = new ArrayList<>();

            // Ids that are only in the sub-files become removals; archive ids then split into
            // modify (already known) and create (new).
            for (var id : subFiles.keySet()) {
                if (!map.containsKey(id)) {
                    removeIds.add(id);
                }
            }

            for (var id : map.keySet()) {
                if (subFiles.containsKey(id)) {
                    modifyIds.add(id);
                } else {
                    createIds.add(id);
                }
            }

            token.throwIfCancellationRequested();

            // A removed sub-file also has its extracted file deleted from disk.
            for (var id : removeIds) {
                var removed = subFiles.remove(id);
                if (removed != null) {
                    FileUtility.safeDelete(removed.getFullPath());
                }
            }

            dependency.getManager().setNeedSave();
            token.throwIfCancellationRequested();

            for (var id : createIds) {
                var entry = map.get(id);
                if (entry == null) {
                    return Task.fromResult(ContentResult.Error(new DetailedContentError("Zip entry not found.",
                            "Create entry id '%s'.".formatted(id))));
                }
                var args = new CreateSubFileArgs();
                // This id is derived from the same name as the map key, so the sub-file is stored
                // under the key the later loops look up.
                args.id = StringUtility.getZipEntryIdByName(entry.getName());
                args.extension = StringUtility.getFileExtension(entry.getName());
                args.size = entry.getSize();
                args.hashes = new HashMap<>();
                args.hashes.put("crc32", StringUtility.crc32ToString(entry.getCrc()));
                // The compressed size is stored as a property so that the modify phase can compare
                // it later.
                args.properties = Properties.getWriter().write(Properties.compressedSize, entry.getCompressedSize());
                var subFile = new SubFile(dependency, args);
                if (subFiles.putIfAbsent(subFile.getId(), subFile) != null) {
                    return Task.fromResult(ContentResult.Error(new DetailedContentError("Zip entry already added.",
                            "Create entry id '%s'.".formatted(subFile.getId()))));
                }
            }

            dependency.getManager().setNeedSave();
            token.throwIfCancellationRequested();

            for (var id : modifyIds) {

                var entry = map.get(id);
                var subFile = subFiles.get(id);

                if (entry == null || subFile == null) {
                    return Task.fromResult(ContentResult.Error(new DetailedContentError("Zip entry not found.",
                            "Modify entry id '%s'.".formatted(id))));
                }

                var compressedSize = Properties.getReader(subFile.getProperties()).read(Properties.compressedSize);
                // The stored compressed size is updated only if one was stored before; a change
                // here alone does not force re-extraction.
                if (compressedSize != null && compressedSize != entry.getCompressedSize()) {
                    Properties.getWriter(subFile.getProperties()).
                            write(Properties.compressedSize, entry.getCompressedSize());
                }

                // A change in size or CRC resets the state to None, which makes the extraction
                // loop below write that sub-file again.
                if (subFile.getSize() != entry.getSize()) {
                    subFile.setState(SubFileState.None);
                    subFile.setSize(entry.getSize());
                }

                var hash = subFile.getHashes().get("crc32");
                var crc32 = StringUtility.crc32ToString(entry.getCrc());
                if (hash == null || !hash.equals(crc32)) {
                    subFile.setState(SubFileState.None);
                    subFile.getHashes().clear();
                    subFile.getHashes().put("crc32", crc32);
                }
            }

            dependency.getManager().setNeedSave();
            token.throwIfCancellationRequested();

            downloadTotalSize = 0;

            // Reported progress is finished bytes plus the current entry's position; for example,
            // 3 MiB of finished entries with the current one at 512 KiB reports 3.5 MiB.
            var progress = this.progress != null ? (IProgress<Long>) (currentPos)
                    -> this.progress.report(downloadTotalSize + currentPos) : null;

            for (var entry : entries) {

                var id = entry.getKey();
                var subFile = subFiles.get(id);
                var file = new File(subFile.getFullPath());

                // A sub-file marked as done whose file is missing or has the wrong length is reset
                // to None so it is extracted again. The remaining done sub-files count toward the
                // starting total.
                if ((!file.exists() || file.length() != subFile.getSize()) && subFile.getState() != SubFileState.None) {
                    subFile.setState(SubFileState.None);
                }

                if (subFile.getState() != SubFileState.None) {
                    Logger.log(TAG, "DownloadTask.downloadZipArchiveAsync file already downloaded id = " + this.dependency.getId());
                    downloadTotalSize += subFile.getSize();
                }
            }

            // Only entries with state None are extracted. Any existing file at the target is
            // deleted first and rewritten from byte 0.
            for (var entry : entries) {

                var id = entry.getKey();
                var zipEntry = entry.getValue();
                var subFile = subFiles.get(id);
                var file = new File(subFile.getFullPath());

                if (subFile.getState() != SubFileState.None) {
                    continue;
                }

                var dir = file.getParentFile();
                if (dir != null) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }

                FileUtility.safeDelete(file);

                try (var inputStream = archiveFile.getInputStream(zipEntry);
                        var fileAccess = new RandomAccessFile(file, "rw");
                        var registration = token.register(() -> CloseableExtension.uncheckedClose(fileAccess))) {

                    // The file is presized to the uncompressed entry size, so downloadStreamAsync
                    // copies exactly that many bytes. useContinue is false for archives, so the
                    // fresh meta object is never saved.
                    fileAccess.setLength(zipEntry.getSize());
                    fileAccess.seek(0);

                    var meta = new DownloadProgress();
                    var result = Task.await(downloadStreamAsync(inputStream, fileAccess, progress, meta, token));
                    if (result.getIsError()) {
                        return Task.fromResult(result);
                    }

                    downloadTotalSize += zipEntry.getSize();
                    // The state is set and saved after each entry, so after an interruption the
                    // entries already finished are not extracted again.
                    subFile.setState(SubFileState.Downloaded);

                    if (this.progress != null) {
                        this.progress.report(downloadTotalSize);
                    }

                    dependency.getManager().setNeedSave();
                }
            }

            if (this.progress != null) {
                this.progress.report(downloadTotalSize);
            }

            dependency.getManager().setNeedSave();
            return Task.fromResult(ContentResult.Ok());
        }
    }

    /**
     * Each expected header must be present in the response, and one of its values, possibly
     * repeated, must equal the expected value exactly. An empty map always passes.
     */
    private ContentResult checkHeaders(Response response, Map<String, String> headers) {
        for (var h : headers.entrySet()) {
            var values = response.headers(h.getKey());
            if (values.isEmpty()) {
                return ContentResult.Error(new DetailedContentError("Missing header. Check for updates",
                        "Header name '%s'".formatted(h.getKey())));
            } else if (!values.contains(h.getValue())) {
                return ContentResult.Error(new DetailedContentError("Unexpected header value. Check for updates",
                        "Header name '%s'. Expected value '%s'. Actual '%s'".formatted(
                                h.getKey(), h.getValue(), String.join(", ", values))));
            }
        }

        return ContentResult.Ok();
    }

    /**
     * The target is deleted before the temp file is renamed, because File.renameTo may not replace
     * an existing file. The progress file goes last, so no later run tries to resume into a temp
     * file that has moved.
     */
    private void completeDownload(File tmpFile, File file, File metaFile) {
        FileUtility.safeDelete(file);
        tmpFile.renameTo(file);
        FileUtility.safeDelete(metaFile);
    }

    private void resetRetryAttempts() {
        this.resetAttempts = true;
    }

    /**
     * Resume state saved as JSON at metaPath; null Etag and LastModified are left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DownloadProgress {
        public long DownloadedSize;
        public String Etag;
        public Instant LastModified;

        /**
         * Zero saved bytes counts as no progress, so a resume is refused and the file is
         * downloaded again from the start.
         */
        public boolean hasProgress() { return this.DownloadedSize > 0; }
        /**
         * An empty ETag is treated as absent, so Last-Modified is used as the validator instead.
         */
        public boolean hasEtag() {
            return !TextUtils.isEmpty(this.Etag);
        }
        public boolean hasLastModified() { return this.LastModified != null; }
    }
}
