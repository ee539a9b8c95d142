/*
 * Tests Manager and ManagerService together under Robolectric. Before each test, MainActivity is
 * started, a LoopbackServer is opened, and a Manager is initialised with a temp database, a
 * downloads folder and 2 slots, then connected through ManagerHost. Most tests register bodies on
 * the server, submit dependency JSON and poll getDownloadState until Complete or Error. They then
 * check the files on disk, the server's request log and the JSON from getDownload. Others call the
 * service directly for actions, restarts from saved state, its notification and alarm, or read
 * ranges through PartialHttpStream.
 */
package com.evvovio.playavr.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evvovio.playa.cardboardoverlay.MainActivity;
import com.evvovio.playavr.LoopbackServer;
import com.evvovio.playavr.plugin.async.CancellationTokenSource;
import com.evvovio.playavr.plugin.async.Task;
import com.evvovio.playavr.plugin.http.HttpClient;
import com.evvovio.playavr.plugin.http.PartialHttpStream;
import com.evvovio.playavr.plugin.http.SeekOrigin;
import com.evvovio.playavr.plugin.type.State;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;
    private Manager manager;
    private ManagerService service;
    private File downloads;

    @Before
    public void start() throws Exception {
        // The activity is started before init, and init must come before connect, because connect
        // reads the service intent that init started.
        Robolectric.buildActivity(MainActivity.class).setup();
        server = new LoopbackServer();
        downloads = folder.newFolder("downloads");
        manager = new Manager();
        manager.init(new File(folder.getRoot(), "db/dependencies.json").getPath(), downloads.getPath(), 2, 10, 10);
        service = ManagerHost.connect();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The data is seeded with its length, so two calls with the same length return identical
     * bytes.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    private String fileJson(String id, String path, long size) throws Exception {
        // "Path" is relative to the downloads folder, so the file lands at downloads/<id>.bin.
        // "Size" is the length the manager expects, which the "short" case sets on purpose to
        // differ from the body.
        return new JSONObject().put("Id", id).put("Type", "File").put("Url", server.url(path))
                .put("Path", id + ".bin").put("Size", size).put("State", "Downloading").toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms, and fails with "timed out" once 30 s have passed without the
        // condition holding.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private State waitForEnd(String id) throws InterruptedException {
        waitFor(() -> {
            long state = manager.getDownloadState(id)[0];
            return state == State.Complete.ordinal() || state == State.Error.ordinal();
        });
        // The first value of getDownloadState is the State ordinal, so it indexes State.values()
        // directly.
        return State.values()[(int) manager.getDownloadState(id)[0]];
    }

    @Test
    public void initStartsTheServiceWithItsParametersAndAFileLandsComplete() throws Exception {
        byte[] data = bytes(3000);
        server.put("/f", data);
        manager.startDownload(fileJson("f", "/f", data.length));

        assertEquals(State.Complete, waitForEnd("f"));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads, "f.bin").toPath()));
        assertArrayEquals(new long[] { State.Complete.ordinal(), data.length }, manager.getDownloadState("f"));
        // The parameters given to init are saved as JSON in managerParams.dat in the app's
        // external cache folder.
        String params = new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "managerParams.dat").toPath()));
        assertEquals(downloads.getPath(), new JSONObject(params).getString("DownloadPath"));
    }
    @Test
    public void aLaterManagerSendsItsParametersToTheRunningService() throws Exception {
        // ActivityManager is made to list ManagerService as running, so the second Manager's init
        // sees a service already running.
        var running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, ManagerService.class);
        shadowOf(UnityPlayer.currentContext.getSystemService(ActivityManager.class)).setServices(List.of(running));
        File otherDownloads = folder.newFolder("other");

        new Manager().init(new File(folder.getRoot(), "db2/dependencies.json").getPath(), otherDownloads.getPath(), 1, 10, 10);
        var bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // As ManagerHost does, the service's binder goes to the newest bound connection, which
        // belongs to the second Manager.
        bound.get(bound.size() - 1).onServiceConnected(running.service, service.onBind(null));
        assertEquals(otherDownloads.getPath(), service.getDownloadPath());
    }

    @Test
    public void aWrongStatusOrLengthEndsInErrorWithItsMessageAndATransientOneIsRetried() throws Exception {
        server.put("/short", bytes(100));
        // "/missing" is never registered, so the server answers 404.
        manager.startDownload(fileJson("missing", "/missing", 100));
        // The body has 100 bytes while 200 are expected, which gives the length-mismatch message.
        manager.startDownload(fileJson("short", "/short", 200));
        // With one failure left, the first GET gets 503 and the second gets the body, which is why
        // exactly two "GET /busy" entries are expected.
        server.put("/busy", bytes(100)).failures = 1;
        manager.startDownload(fileJson("busy", "/busy", 100));

        assertEquals(State.Error, waitForEnd("missing"));
        assertEquals("Http status code 404", new JSONObject(manager.getDownload("missing")).getString("Error"));
        assertEquals(State.Error, waitForEnd("short"));
        assertEquals("Unexpected content length. Check for updates Actual '100'. Expected '200'",
                new JSONObject(manager.getDownload("short")).getString("Error"));
        assertEquals(State.Complete, waitForEnd("busy"));
        assertEquals(2, server.requests.stream().filter(r -> r.equals("GET /busy")).count());
    }

    private byte[] partialDownload(String id, int saved, String etag) throws Exception {
        // A 10 MiB body is set up as if a download had stopped part way. The .tmp file has the
        // full length, with the first `saved` bytes written and zeros after them. The .meta file
        // holds the saved count and the ETag, and the server gets the same body with that ETag.
        byte[] data = bytes(10 * 1024 * 1024);
        try (var tmp = new RandomAccessFile(new File(downloads, id + ".bin.tmp"), "rw")) {
            tmp.setLength(data.length);
            tmp.write(data, 0, saved);
        }
        Files.writeString(new File(downloads, id + ".bin.meta").toPath(),
                new JSONObject().put("DownloadedSize", saved).put("Etag", etag).toString());
        server.put("/" + id, data).etag = etag;
        return data;
    }

    @Test
    public void aLargeFileResumesFromItsTmpAndMetaWithARangeRequest() throws Exception {
        byte[] data = partialDownload("big", 4 * 1024 * 1024, "\"v1\"");
        manager.startDownload(fileJson("big", "/big", data.length));

        assertEquals(State.Complete, waitForEnd("big"));
        // 4 MiB is 4194304 bytes. The exact list means the resume made one range request and
        // nothing else.
        assertEquals(Arrays.asList("GET /big Range=bytes=4194304-"), server.requests);
        assertArrayEquals(data, Files.readAllBytes(new File(downloads, "big.bin").toPath()));
        assertFalse(new File(downloads, "big.bin.meta").exists());
    }

    @Test
    public void aResumeAnsweredWithAWholeBodyOrAChangedEtagDownloadsAgain() throws Exception {
        byte[] ignored = partialDownload("ignored", 1024 * 1024, "\"v1\"");
        // This second put replaces the resource, so /ignored has no ETag and sends the whole body
        // with 200 despite the Range header.
        server.put("/ignored", ignored).ignoreRange = true;
        byte[] changed = partialDownload("changed", 1024 * 1024, "\"v1\"");
        // Here too the put replaces the resource, and /changed now has only "\"v2\"". A range
        // request with If-Match "\"v1\"" therefore gets 412.
        server.put("/changed", changed).etag = "\"v2\"";
        manager.startDownload(fileJson("ignored", "/ignored", ignored.length));
        manager.startDownload(fileJson("changed", "/changed", changed.length));

        assertEquals(State.Complete, waitForEnd("ignored"));
        assertEquals(State.Complete, waitForEnd("changed"));
        // containsAll checks that each resume was tried and then followed by a plain GET, but not
        // the order of the requests.
        assertTrue(server.requests.containsAll(Arrays.asList("GET /ignored Range=bytes=1048576-", "GET /ignored",
                "GET /changed Range=bytes=1048576-", "GET /changed")));
        assertArrayEquals(ignored, Files.readAllBytes(new File(downloads, "ignored.bin").toPath()));
        assertArrayEquals(changed, Files.readAllBytes(new File(downloads, "changed.bin").toPath()));
    }

    private static byte[] resource(String name) throws Exception {
        try (var in = ManagerTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private Map<String, String> subFileContents(JSONObject download) throws Exception {
        // Maps each sub-file Id to the first 10 characters of its file under downloads/archive. A
        // file shorter than 10 characters would throw.
        Map<String, String> contents = new HashMap<>();
        JSONArray subFiles = download.getJSONArray("SubFiles");
        for (int i = 0; i < subFiles.length(); i++) {
            File file = new File(new File(downloads, "archive"), subFiles.getJSONObject(i).getString("Path"));
            contents.put(subFiles.getJSONObject(i).getString("Id"), new String(Files.readAllBytes(file.toPath())).substring(0, 10));
        }
        return contents;
    }

    @Test
    public void aZipArchiveExtractsItsEntriesAndASecondRunRedoesOnlyWhatChanged() throws Exception {
        var zip = server.put("/archive.zip", resource("/zip/v1.zip"));
        // A ZipArchive entry extracts into the folder named by "Path", here downloads/archive.
        var json = new JSONObject().put("Id", "archive").put("Type", "ZipArchive").put("Url", server.url("/archive.zip"))
                .put("Path", "archive").put("State", "Downloading");
        manager.startDownload(json.toString());

        assertEquals(State.Complete, waitForEnd("archive"));
        var first = new JSONObject(manager.getDownload("archive"));
        assertEquals(Map.of("a.txt", "stored ent", "b/c.txt", "deflated e", "d.bin", "\0\1\2\3\4\5\6\7\b\t",
                "e.txt", "removed in", "g.txt", "grown text"), subFileContents(first));
        File kept = new File(new File(downloads, "archive"), subFilePath(first, "a.txt"));
        // Setting an old modification time (1000 ms) lets the second run prove that a.txt was not
        // written again.
        assertTrue(kept.setLastModified(1000));

        // The body is swapped on the same Resource object, so the same URL now serves the second
        // archive.
        zip.body = resource("/zip/v2.zip");
        // Passing the first run's SubFiles back gives the manager the earlier entries to compare
        // with the new archive.
        manager.startDownload(json.put("SubFiles", first.getJSONArray("SubFiles")).toString());

        assertEquals(State.Complete, waitForEnd("archive"));
        var second = new JSONObject(manager.getDownload("archive"));
        // e.txt and g.txt have left the archive and f.txt has been added, while a.txt, b/c.txt and
        // d.bin are kept.
        assertEquals(Map.of("a.txt", "stored ent", "b/c.txt", "deflated e", "d.bin", "\0\1\2\3\4\5\6\7\b\t",
                "f.txt", "added in t"), subFileContents(second));
        assertEquals(1000, kept.lastModified());
        // b/c.txt starts with the same 10 characters in both versions, so its full text is checked
        // to show it was rewritten.
        assertTrue(new String(Files.readAllBytes(new File(new File(downloads, "archive"), subFilePath(second, "b/c.txt")).toPath()))
                .startsWith("deflated entry, second version"));
        // The first run's path for e.txt must also be gone from disk, not just from the list.
        assertFalse(new File(new File(downloads, "archive"), subFilePath(first, "e.txt")).exists());
    }

    private static String subFilePath(JSONObject download, String id) throws Exception {
        // Returns the Path of the first sub-file whose Id matches, or null when there is none.
        JSONArray subFiles = download.getJSONArray("SubFiles");
        for (int i = 0; i < subFiles.length(); i++) {
            if (subFiles.getJSONObject(i).getString("Id").equals(id)) {
                return subFiles.getJSONObject(i).getString("Path");
            }
        }
        return null;
    }

    @Test
    public void theRangeStreamReadsToItsEndAndSkipsByCount() throws Exception {
        byte[] data = bytes(200 * 1024);
        server.put("/r", data);
        // The 10 s read timeout makes a read that gets no data fail instead of hanging.
        var http = new HttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
        try (var stream = Task.await(PartialHttpStream.createAsync(server.url("/r"), http, new CancellationTokenSource().token()))) {
            byte[] buffer = new byte[150 * 1024];
            assertEquals(90 * 1024, stream.read(buffer, 0, 90 * 1024));
            // 90 KiB has already been read from the 200 KiB body, so a request for 150 KiB gets
            // the remaining 110 KiB and leaves the position at 204800.
            assertEquals("the open range ends 110 KiB on", 110 * 1024, stream.read(buffer, 0, 150 * 1024));
            assertEquals(data.length, stream.getPosition());

            stream.seek(0, SeekOrigin.Begin);
            // Two skips of 1000 from position 0 leave the position at 2000, so readAllBytes
            // returns the data from 2000 to the end.
            stream.skip(1000);
            assertEquals(1000, stream.skip(1000));
            assertArrayEquals(Arrays.copyOfRange(data, 2000, data.length), stream.readAllBytes());

            stream.seek(-5, SeekOrigin.End);
            // 5 bytes before the end, a request for 10 bytes must return 5. It runs on another
            // thread with a 10 s limit, so a hang fails the test instead of blocking it.
            var read = Executors.newSingleThreadExecutor().submit(() -> stream.readNBytes(buffer, 0, 10));
            assertEquals(5, (int) read.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void stopLeavesTheDownloadIdleAndDeleteForgetsIt() throws Exception {
        // 2 MiB is 32 chunks of 64 KiB with 100 ms after each, which takes about 3.2 s and leaves
        // time to stop the download part way.
        server.put("/slow", bytes(2 * 1024 * 1024)).chunkDelayMs = 100;
        manager.startDownload(fileJson("slow", "/slow", 2 * 1024 * 1024));
        waitFor(() -> manager.getDownloadState("slow")[1] > 0);

        manager.stopDownload("slow");
        // A stopped download reports Idle with 0 bytes, not the bytes it had already received.
        assertArrayEquals(new long[] { State.Idle.ordinal(), 0 }, manager.getDownloadState("slow"));
        manager.deleteDownload("slow");
        // After deleteDownload the id reads as unknown: {-1, 0} and a null JSON.
        assertArrayEquals(new long[] { -1, 0 }, manager.getDownloadState("slow"));
        assertNull(manager.getDownload("slow"));
    }

    @Test
    public void getDownloadGivesTheStateAsJsonAndAnUnknownIdGivesMinusOne() throws Exception {
        server.put("/f", bytes(10));
        manager.startDownload(fileJson("f", "/f", 10));
        waitForEnd("f");

        var download = new JSONObject(manager.getDownload("f"));
        assertEquals("f", download.getString("Id"));
        assertEquals("Complete", download.getString("State"));
        assertEquals(10, download.getLong("DownloadedSize"));
        // An id the manager never saw gives {-1, 0}.
        assertArrayEquals(new long[] { -1, 0 }, manager.getDownloadState("unknown"));
    }

    @Test
    public void queuedDownloadsStartAsSlotsFree() throws Exception {
        var list = new JSONArray();
        for (String id : new String[] { "q1", "q2", "q3" }) {
            // Each 512 KiB body is 8 chunks with 300 ms after each, so a download takes about 2.4
            // s.
            server.put("/" + id, bytes(512 * 1024)).chunkDelayMs = 300;
            list.put(new JSONObject(fileJson(id, "/" + id, 512 * 1024)).put("State", "DownloadQueue"));
        }
        manager.enqueueDownloads(new JSONObject().put("Dependencies", list).toString());

        // Once q2 is running, both slots are busy. Since a queued id reads -1 until it starts, q3
        // still reads -1 1.5 s later.
        waitFor(() -> manager.getDownloadState("q2")[0] == State.Downloading.ordinal());
        Thread.sleep(1500);
        assertEquals(-1, manager.getDownloadState("q3")[0]);
        assertEquals(State.Complete, waitForEnd("q3"));
        assertEquals(State.Complete, waitForEnd("q1"));
        assertEquals(State.Complete, waitForEnd("q2"));

        // q4 reuses the /q1 body, and dequeueDownloads clears the queue, so q4 never starts and
        // still reads -1.
        manager.enqueueDownloads(new JSONObject().put("Dependencies", new JSONArray().put(
                new JSONObject(fileJson("q4", "/q1", 512 * 1024)).put("State", "DownloadQueue"))).toString());
        manager.dequeueDownloads();
        Thread.sleep(1500);
        assertEquals(-1, manager.getDownloadState("q4")[0]);
    }

    @Test
    public void theDatabaseIsReloadedWithDownloadingAsIdleAndARestartReadsTheSavedParameters() throws Exception {
        server.put("/f", bytes(10));
        manager.startDownload(fileJson("f", "/f", 10));
        waitForEnd("f");
        File database = new File(folder.getRoot(), "db/dependencies.json");
        // The database is written some time after the download ends, so the test waits until the
        // file names the Complete state.
        waitFor(() -> database.exists() && readString(database).contains("Complete"));
        JSONObject saved = new JSONObject(readString(database));
        // Adds an entry still marked Downloading, as if the process had died during that download.
        saved.getJSONArray("Dependencies").put(new JSONObject(fileJson("crashed", "/f", 10)));
        Files.writeString(database.toPath(), saved.toString());

        // the system restarts the service after a crash with no intent
        ManagerService restarted = Robolectric.buildService(ManagerService.class).create().get();
        // A null intent mimics the system restarting the service after a crash. The service then
        // takes its parameters from the saved files.
        restarted.onStartCommand(null, 0, 2);

        assertEquals(downloads.getPath(), restarted.getDownloadPath());
        assertArrayEquals(new long[] { State.Complete.ordinal(), 10 }, restarted.getDownloadState("f"));
        // A saved Downloading entry comes back as Idle with 0 bytes, while the complete one keeps
        // its size.
        assertArrayEquals(new long[] { State.Idle.ordinal(), 0 }, restarted.getDownloadState("crashed"));
    }

    private static String readString(File file) {
        try {
            // Any failure, such as a file not written yet, gives "", so waitFor keeps polling
            // instead of throwing.
            return Files.readString(file.toPath());
        } catch (Exception ex) {
            return "";
        }
    }

    @Test
    public void otherActionsAreHandledAndAnUnknownOneStopsTheService() throws Exception {
        server.put("/slow", bytes(2 * 1024 * 1024)).chunkDelayMs = 100;
        manager.startDownload(fileJson("slow", "/slow", 2 * 1024 * 1024));
        waitFor(() -> manager.getDownloadState("slow")[1] > 0);

        // The start ids 2, 3 and 4 go up as the system's would. "restart" leaves the download
        // running, and "stopAll" makes it Idle without the service stopping itself.
        service.onStartCommand(new Intent().putExtra("action", "restart"), 0, 2);
        assertEquals(State.Downloading.ordinal(), manager.getDownloadState("slow")[0]);
        service.onStartCommand(new Intent().putExtra("action", "stopAll"), 0, 3);
        assertEquals(State.Idle.ordinal(), manager.getDownloadState("slow")[0]);
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onStartCommand(new Intent().putExtra("action", "unknown"), 0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theNotificationShowsWhileDownloadingAndARemovedTaskSetsARestartAlarm() throws Exception {
        // 1 MiB is 16 chunks with 200 ms after each, about 3.2 s, which leaves time to see the
        // foreground notification.
        server.put("/slow", bytes(1024 * 1024)).chunkDelayMs = 200;
        manager.startDownload(fileJson("slow", "/slow", 1024 * 1024));

        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals("Downloading files…", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Removing the task must schedule an alarm to restart the service, while the download goes
        // on.
        service.onTaskRemoved(null);
        AlarmManager alarms = service.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        assertEquals(State.Complete, waitForEnd("slow"));
        // After the last download completes, the service leaves the foreground and marks its
        // notification for removal.
        waitFor(() -> shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
