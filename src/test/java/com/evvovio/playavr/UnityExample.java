/*
 * Each test starts MainActivity under Robolectric, runs its queued main-thread work, then drives
 * one plug-in and prints what it sees instead of asserting. Inputs come from system properties
 * read when the test runs. The download tests poll with sleeps until a download reaches an end
 * state. Before calling VRBPlugin, the vrbPlugin test fills Robolectric's shadows (volume stats,
 * Wi-Fi level, media metadata, a MediaStore provider and a thumbnail bitmap) from host files. It
 * also runs its own thread that fetches the file that the recorded DownloadManager request names.
 */
package com.evvovio.playavr;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.evvovio.playa.cardboardoverlay.MainActivity;
import com.evvovio.playa.cardboardoverlay.OverlayManager;
import com.evvovio.playa.cardboardoverlay.R;
import com.evvovio.playavr.plugin.Manager;
import com.evvovio.playavr.plugin.ManagerHost;

import com.pelvivio.vrbio.DownloadManagerStandIn;
import com.pelvivio.vrbio.ManagedBitmap;
import com.pelvivio.vrbio.MediaStoreProvider;
import com.pelvivio.vrbio.StorageVolumesStandIn;
import com.pelvivio.vrbio.VRBPlugin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import selnonia.PlaybackStandIn;
import selnonia.RecordingCallbacks;
import selnonia.lowlatencyplayer.LowLatencyStreamPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the Unity scripts' part: starts the app in its host (Robolectric) and calls each plug-in
 * as the scripts would, printing what the calls return or change. One method per plug-in; the
 * README gives the commands and the system properties that they read.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static MainActivity startApp() {
        // setup() takes the activity through create, start and resume. The following idle runs
        // whatever those steps posted to the main thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so far. Plug-in calls that post to the UI
        // thread show no effect until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String visibility(View view) {
        // Any value other than VISIBLE, INVISIBLE included, prints as GONE.
        return view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
    }

    @Test
    public void app() {
        MainActivity activity = startApp();
        Button button = activity.findViewById(R.id.ButtonVRMode);
        System.out.printf("started: button %s, IsEnable=%s, IsVRModeEnable=%s%n",
                visibility(button), OverlayManager.IsEnable(), OverlayManager.IsVRModeEnable());

        OverlayManager.SetEnableChange(true);
        // Idles after each change, so work posted to the main thread has run before the button is
        // read.
        idle();
        System.out.printf("SetEnableChange(true): button %s, IsEnable=%s%n", visibility(button), OverlayManager.IsEnable());

        button.performClick();
        idle();
        System.out.printf("click: IsVRModeEnable=%s, image ic_vrm_%d%n", OverlayManager.IsVRModeEnable(),
                shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_vrm_1 ? 1 : 0);

        OverlayManager.SetVRMode(false);
        idle();
        System.out.printf("SetVRMode(false): IsVRModeEnable=%s, image ic_vrm_%d%n", OverlayManager.IsVRModeEnable(),
                shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_vrm_1 ? 1 : 0);

        OverlayManager.openApplicationSettings();
        // Robolectric records the started activity instead of launching it, and this call reads
        // the recorded intent back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.printf("openApplicationSettings: started %s %s%n", intent.getAction(), intent.getDataString());
    }

    /**
     * -Dstart=JSON (one DependencyData for startDownload) or -Dqueue=JSON ({"Dependencies": [...]}
     * for enqueueDownloads); -Dslots (2).
     */
    @Test
    public void downloadManager() throws Exception {
        // The app is started first so that the plug-in has a running activity and application to
        // work with.
        startApp();
        var folder = Files.createTempDirectory("ndm");
        var manager = new Manager();
        // Takes a database file and a download folder under a new temp directory, plus a slot
        // count from -Dslots, 2 by default.
        manager.init(folder.resolve("db/dependencies.json").toString(), folder.resolve("downloads").toString(),
                Integer.getInteger("slots", 2), 30, 30);
        // Must follow init, because it reads the service intent that init started and hands the
        // service's binder to Manager's connection.
        ManagerHost.connect();
        System.out.println("init: downloads go to " + folder.resolve("downloads"));

        List<String> ids = new ArrayList<>();
        // -Dstart wins when both are given. The ids to poll come from the "Id" fields of the same
        // JSON that the manager was given.
        if (System.getProperty("start") != null) {
            manager.startDownload(System.getProperty("start"));
            ids.add(new JSONObject(System.getProperty("start")).getString("Id"));
        } else {
            manager.enqueueDownloads(System.getProperty("queue"));
            JSONArray list = new JSONObject(System.getProperty("queue")).getJSONArray("Dependencies");
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getJSONObject(i).getString("Id"));
            }
        }
        for (String id : ids) {
            long[] state = manager.getDownloadState(id);
            // Each id is polled in turn until its first value is 3 or 4, with the {state, bytes}
            // pair printed every 500 ms. A later id may already have finished by the time it is
            // reached.
            while (state[0] != 3 && state[0] != 4) {
                System.out.printf("getDownloadState(%s): {%d, %d}%n", id, state[0], state[1]);
                Thread.sleep(500);
                state = manager.getDownloadState(id);
            }
            System.out.printf("getDownloadState(%s): {%d, %d}%n", id, state[0], state[1]);
            // Prints the manager's JSON for the finished download.
            System.out.printf("getDownload(%s): %s%n", id, manager.getDownload(id));
        }
    }

    /** The duration in ms from an MP4's movie header, as the device's media parser reads it. */
    private static long mp4Duration(File file) throws Exception {
        // Reads the whole file, and the ISO-8859-1 decoding maps each byte to one char, so the
        // index of "mvhd" is a byte offset. Adding 4 gives the first byte after the box type,
        // which is the version byte.
        byte[] data = Files.readAllBytes(file.toPath());
        int at = new String(data, "ISO-8859-1").indexOf("mvhd") + 4;
        // wrap with an offset puts the position at `at`. ByteBuffer's default big-endian order
        // matches MP4.
        ByteBuffer box = ByteBuffer.wrap(data, at, data.length - at);
        boolean version1 = box.get() == 1;
        // Skips the 3 flag bytes and the creation and modification times, which are 8 bytes each
        // in version 1 and 4 bytes each in version 0.
        box.position(box.position() + 3 + (version1 ? 16 : 8));
        long timescale = box.getInt();
        // In version 0 the duration is a 32-bit field, and the mask reads it as unsigned.
        long duration = version1 ? box.getLong() : box.getInt() & 0xffffffffL;
        // The integer division truncates. A timescale of 600 with a duration of 36000 gives 60000
        // ms.
        return duration * 1000 / timescale;
    }

    /**
     * -Dfolder (a folder with videos), -Dmedia (an MP4 file), -Durl and -Dfilename (a system
     * download into -Dfolder), -DwifiLevel (0 to 100, this host has no Wi-Fi: 0).
     */
    @Test
    @Config(shadows = { DownloadManagerStandIn.class, StorageVolumesStandIn.class })
    public void vrbPlugin() throws Exception {
        MainActivity activity = startApp();
        File folder = new File(System.getProperty("folder"));
        File media = new File(System.getProperty("media"));
        // the system's part: the volume's blocks, the Wi-Fi level, the media scanner's index
        ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / 4096), (int) (folder.getFreeSpace() / 4096),
                (int) (folder.getUsableSpace() / 4096));
        // -DwifiLevel is a percent, and the shadow takes a fraction, so 75 becomes 0.75.
        ShadowWifiManager.setSignalLevelInPercent(Integer.getInteger("wifiLevel", 0) / 100f);
        // The duration is stored under the media path parsed as a Uri, so getDuration must be
        // given that same path to find it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.parse(media.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(mp4Duration(media)));
        // Registering under MediaStore.AUTHORITY sends the plug-in's MediaStore queries to
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File[] files = folder.listFiles();
        // The file name's extension decides the type, and names with no known type are skipped.
        // Each video or image gets id i + 1, so ids start at 1, stay unique and leave gaps where
        // files were skipped.
        for (int i = 0; i < files.length; i++) {
            String type = URLConnection.guessContentTypeFromName(files[i].getName());
            if (type != null && (type.startsWith("video") || type.startsWith("image"))) {
                MediaStoreProvider.add(type.startsWith("video"), i + 1, files[i].getPath());
            }
        }
        // Every thumbnail request gets this 512x384 bitmap, so a working GetThumbnail prints
        // 512x384.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888));

        System.out.println("GetRootPath_Internal: " + VRBPlugin.GetRootPath_Internal());
        System.out.println("GetRootPath_Download: " + VRBPlugin.GetRootPath_Download());
        System.out.println("GetRootPath_SDCard: " + VRBPlugin.GetRootPath_SDCard(activity));
        System.out.println("GetDataPath_SDCard: " + VRBPlugin.GetDataPath_SDCard(activity));
        System.out.println("getFreeSpace: " + VRBPlugin.getFreeSpace(folder.getPath()));
        System.out.println("GetTypeOfFlieSystem: " + VRBPlugin.GetTypeOfFlieSystem(folder.getPath()));
        VRBPlugin.ReqReadPermission(activity);
        // Robolectric only records the permission request, and the names it recorded are printed.
        System.out.println("ReqReadPermission: requested " + String.join(", ",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("getWiFiSignalStrength: " + VRBPlugin.getWiFiSignalStrength(activity));
        // Sets the volume to 5 and reads it back next to the maximum, to show how the value was
        // applied.
        VRBPlugin.SetDeviceVolume(activity, 5);
        System.out.printf("SetDeviceVolume(5): GetDeviceVolume %s of GetDeviceMaxVolume %s%n",
                VRBPlugin.GetDeviceVolume(activity), VRBPlugin.GetDeviceMaxVolume(activity));
        System.out.println("getDuration: " + VRBPlugin.getDuration(activity, media.getPath()));
        System.out.println("GetRootPath_AllVideosJson: " + VRBPlugin.GetRootPath_AllVideosJson(activity));
        VRBPlugin.InitThumbnailProvider(activity);
        ManagedBitmap thumbnail = VRBPlugin.GetThumbnail(media.getPath());
        System.out.println("GetThumbnail: " + (thumbnail == null ? "null" : thumbnail.getWidth() + "x" + thumbnail.getHeight()));
        // All four DownloadTask calls get an empty id, and their answers are printed on one line.
        System.out.println("DownloadTask_* (fixed): " + VRBPlugin.DownloadTask_Start(activity, "")
                + " " + VRBPlugin.DownloadTask_GetStatus("") + " '" + VRBPlugin.DownloadTask_GetErrorMsg("") + "' "
                + VRBPlugin.DownloadTask_GetDownloadBytesDelta(""));

        VRBPlugin.StartDownload(System.getProperty("url"), System.getProperty("filename"), folder.getPath());
        // the system's DownloadManager: fetches the file and reports its progress on the request
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Looks up the request that StartDownload just enqueued, through the id that
        // DownloadManagerStandIn recorded last.
        var request = DownloadManagerStandIn.request(downloads, DownloadManagerStandIn.lastId());
        // Does the fetching that DownloadManager would do. It records the content length (-1 when
        // the server sends none), marks the request running, and adds each chunk's size to
        // bytesSoFar after the chunk is written. Any exception records ERROR_HTTP_DATA_ERROR as
        // the reason and marks the request failed.
        new Thread(() -> {
            try {
                URLConnection connection = new URL(request.getUri().toString()).openConnection();
                request.setTotalSize(connection.getContentLengthLong());
                request.setStatus(DownloadManager.STATUS_RUNNING);
                try (var in = connection.getInputStream(); var out = new FileOutputStream(request.getDestination().getPath())) {
                    byte[] buffer = new byte[65536];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        request.setBytesSoFar(request.getBytesSoFar() + n);
                    }
                }
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception ex) {
                DownloadManagerStandIn.setReason(DownloadManagerStandIn.lastId(), DownloadManager.ERROR_HTTP_DATA_ERROR);
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
        }).start();
        int status;
        // Checks once a second and idles first, so the plug-in's main-thread work has run. It
        // keeps waiting while the status is 1, or while it is 0 and no total size is known yet.
        do {
            Thread.sleep(1000);
            idle();
            status = VRBPlugin.getStatusCode();
            System.out.printf("getStatusCode %d, getDownloadedSize %d of getTotalSize %d%n",
                    status, VRBPlugin.getDownloadedSize(), VRBPlugin.getTotalSize());
        } while (status == 1 || (status == 0 && VRBPlugin.getTotalSize() == 0));
        // The status is printed again after FinishDownload to show what that call left.
        VRBPlugin.FinishDownload();
        System.out.println("FinishDownload: getStatusCode " + VRBPlugin.getStatusCode());
    }

    /**
     * -Durl (an HLS playlist), -Dseconds (how long to play, 5), -Dseek (where a VOD stream seeks
     * to, in µs, 1000000). Every callback is printed as it comes.
     */
    @Test
    @Config(shadows = PlaybackStandIn.class)
    public void player() throws Exception {
        startApp();
        // Installs the decoders through PlaybackStandIn before the player is built.
        PlaybackStandIn.installDecoders();
        long millis = Integer.getInteger("seconds", 5) * 1000L;
        RecordingCallbacks callbacks = new RecordingCallbacks(true);
        LowLatencyStreamPlayer player = new LowLatencyStreamPlayer(callbacks, 300, false);
        System.out.println("play " + System.getProperty("url"));
        player.play(System.getProperty("url"));
        // The surface is set after play, from a SurfaceTexture on texture name 0.
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.setVolume(0.8f);
        // Half of -Dseconds is played before the pause and half after the resume, so a full run
        // takes about seconds + 1 s.
        Thread.sleep(millis / 2);
        // An error stops the player itself; it takes no more calls after that.
        if (callbacks.has("onPlaybackStop()")) return;
        System.out.println("pause");
        player.pause();
        Thread.sleep(1000);
        // Checked again because the player may have stopped during the one-second pause.
        if (callbacks.has("onPlaybackStop()")) return;
        System.out.println("resume");
        player.resume();
        // Seeks only after the player has reported stream type 2. -Dseek is in microseconds and
        // defaults to 1000000, that is 1 s.
        if (callbacks.has("onStreamType(2)")) {
            System.out.println("seek " + Long.getLong("seek", 1_000_000));
            player.seek(Long.getLong("seek", 1_000_000));
        }
        Thread.sleep(millis / 2);
        System.out.println("stop");
        player.stop();
    }
}
