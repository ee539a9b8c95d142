/*
 * Robolectric tests for VRBPlugin's static methods. They run against a MainActivity, with the two
 * shadows listed in the config and the media provider registered in place of the system's. The
 * download tests call StartDownload, then change the shadow request's status, sizes and reason and
 * let the plug-in poll, checking the numeric status code it reports. After each test the
 * provider's rows are cleared and FinishDownload runs, so one test's download leaves no status for
 * the next.
 */
package com.pelvivio.vrbio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.evvovio.playa.cardboardoverlay.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DownloadManagerStandIn.class, StorageVolumesStandIn.class })
public class VRBPluginTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered under the media authority, so queries on MediaStore URIs reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void stop() {
        MediaStoreProvider.clear();
        // As the polling test shows, FinishDownload brings the status code back to 0.
        VRBPlugin.FinishDownload();
    }

    @Test
    public void storagePathsWithAndWithoutARemovableSecondVolume() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), VRBPlugin.GetRootPath_Internal());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                VRBPlugin.GetRootPath_Download());
        // With only the primary volume present, both SD card lookups report "NOT_PRESENT".
        assertEquals("NOT_PRESENT", VRBPlugin.GetRootPath_SDCard(activity));
        assertEquals("NOT_PRESENT", VRBPlugin.GetDataPath_SDCard(activity));

        File card = ShadowEnvironment.addExternalDir("sdcard1");
        // With the storage volume shadow, dirs[0] is the primary volume's app dir and dirs[1] is
        // the app dir on the added card.
        File[] dirs = activity.getExternalFilesDirs(null);
        ShadowEnvironment.setExternalStorageRemovable(dirs[1], true);
        assertEquals(card.getAbsolutePath(), VRBPlugin.GetRootPath_SDCard(activity));
        // The root path is the card itself, while the data path is the app's dir on it.
        assertEquals(dirs[1].getAbsolutePath(), VRBPlugin.GetDataPath_SDCard(activity));

        // An unmounted volume comes back from getExternalFilesDirs as null, and both lookups fall
        // back to "NOT_PRESENT".
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
        assertEquals("NOT_PRESENT", VRBPlugin.GetRootPath_SDCard(activity));
        assertEquals("NOT_PRESENT", VRBPlugin.GetDataPath_SDCard(activity));
    }

    @Test
    public void freeSpaceComesFromTheVolumesAvailableBlocks() {
        ShadowStatFs.registerStats("/storage/card", 1000, 300, 250);
        // The registered values are 1000 blocks, 300 free and 250 available. Only the available
        // count is used, times the 4096-byte block size that the expected value assumes: 250 ×
        // 4096 = 1,024,000.
        assertEquals(250L * 4096, VRBPlugin.getFreeSpace("/storage/card"));
    }

    @Test
    public void theFileSystemTypeOfAPathComesFromTheMountTable() {
        // The expected types assume that the machine running the tests mounts proc on /proc and
        // devpts on /dev/pts.
        assertEquals("proc", VRBPlugin.GetTypeOfFlieSystem("/proc/self"));
        assertEquals("the mount on /dev/pts, not the one on /dev", "devpts", VRBPlugin.GetTypeOfFlieSystem("/dev/pts/0"));
    }

    // Each call builds a new activity, so the last requested permission comes from this call
    // alone. Null means nothing was requested.
    private static String[] requested() {
        Activity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        VRBPlugin.ReqReadPermission(fresh);
        var request = shadowOf(fresh).getLastRequestedPermission();
        return request == null ? null : request.requestedPermissions;
    }

    @Test
    public void permissionsAreRequestedOnlyWhenDenied() {
        // Permissions are requested one at a time: write first, then read once write is granted,
        // then nothing once both are granted.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requested());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requested());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(requested());
    }

    @Test
    public void deviceWifiLevelAndVolume() {
        // Robolectric's WifiManager gives the level as a set share, not from the signal's RSSI
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        assertEquals(49, VRBPlugin.getWiFiSignalStrength(activity));

        VRBPlugin.SetDeviceVolume(activity, 7);
        assertEquals(7f, VRBPlugin.GetDeviceVolume(activity), 0);
        assertEquals(15f, VRBPlugin.GetDeviceMaxVolume(activity), 0);
    }

    @Test
    public void mediaDurationVideoListAndThumbnails() throws Exception {
        // The metadata is keyed by a data source built from the same path that getDuration
        // receives. The duration is in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.parse("/videos/a.mp4")),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        assertEquals(61500, VRBPlugin.getDuration(activity, "/videos/a.mp4"));
        // An empty provider gives an empty JSON array.
        assertEquals("[]", VRBPlugin.GetRootPath_AllVideosJson(activity));

        MediaStoreProvider.add(true, 1, "/videos/a.mp4");
        MediaStoreProvider.add(true, 2, "/videos/b.mkv");
        MediaStoreProvider.add(false, 3, "/pictures/c.jpg");
        // Only the two video rows are listed, in the order they were added, with each "/" escaped
        // as "\/". The image row is left out.
        assertEquals("[\"\\/videos\\/a.mp4\",\"\\/videos\\/b.mkv\"]", VRBPlugin.GetRootPath_AllVideosJson(activity));

        Bitmap stub = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        stub.eraseColor(Color.RED);
        ShadowMediaStore.setStubBitmapForThumbnails(stub);
        // The thumbnail provider is set up after the stub bitmap, so it serves the stub.
        VRBPlugin.InitThumbnailProvider(activity);
        for (String path : new String[] { "/videos/a.mp4", "/pictures/c.jpg" }) {
            ManagedBitmap thumbnail = VRBPlugin.GetThumbnail(path);
            assertEquals(4, thumbnail.getWidth());
            assertEquals(3, thumbnail.getHeight());
            // Index 11 is the last of the 4 × 3 = 12 pixels, the bottom-right one in row-major
            // order.
            assertEquals(Color.RED, thumbnail.getPixels()[11]);
        }
        // A video path with no provider row has no thumbnail, and neither does a path that is
        // neither a video nor an image.
        assertNull(VRBPlugin.GetThumbnail("/videos/unknown.mp4"));
        assertNull(VRBPlugin.GetThumbnail("/docs/readme.txt"));
    }

    /** Lets the plug-in's next status poll run. */
    private static void poll() throws InterruptedException {
        // The wait is just over a second, then work posted to the main looper is run.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a download and sets the status that the system's DownloadManager reports for it. */
    private ShadowDownloadManager.ShadowRequest startDownload(int status) {
        VRBPlugin.StartDownload("http://127.0.0.1/video.mp4", "video.mp4", "/storage/downloads");
        var request = DownloadManagerStandIn.request(activity.getSystemService(DownloadManager.class),
                DownloadManagerStandIn.lastId());
        request.setStatus(status);
        return request;
    }

    @Test
    public void aSystemDownloadIsPolledUntilItSucceeds() throws Exception {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // A non-http URL is rejected with an exception before anything is enqueued, so the request
        // count below counts only the download that follows.
        assertThrows(IllegalArgumentException.class,
                () -> VRBPlugin.StartDownload("ftp://127.0.0.1/video.mp4", "video.mp4", "/storage/downloads"));
        var request = startDownload(DownloadManager.STATUS_RUNNING);
        assertEquals(Uri.parse("file:///storage/downloads/video.mp4"), request.getDestination());
        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        poll();
        // The status codes asserted here are: running 1, successful 2, cancelled 3, failed for
        // lack of space 4, failed for any other reason 5, and 0 after FinishDownload.
        assertEquals(1, VRBPlugin.getStatusCode());
        assertEquals(1000, VRBPlugin.getTotalSize());
        assertEquals(400, VRBPlugin.getDownloadedSize());

        VRBPlugin.StartDownload("http://127.0.0.1/other.mp4", "other.mp4", "/storage/downloads");
        // A second StartDownload while one is still running enqueues nothing.
        assertEquals(1, shadowOf(manager).getRequestCount());

        request.setBytesSoFar(1000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        poll();
        assertEquals(2, VRBPlugin.getStatusCode());
        VRBPlugin.FinishDownload();
        assertEquals(0, VRBPlugin.getStatusCode());
    }

    @Test
    public void aFailedDownloadReportsNoSpaceOrAnUnknownError() throws Exception {
        startDownload(DownloadManager.STATUS_FAILED);
        long id = DownloadManagerStandIn.lastId();
        // The reason only takes effect at the next poll.
        DownloadManagerStandIn.setReason(id, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        poll();
        assertEquals(4, VRBPlugin.getStatusCode());

        DownloadManagerStandIn.setReason(id, DownloadManager.ERROR_HTTP_DATA_ERROR);
        poll();
        // Any failure reason other than insufficient space is reported as 5.
        assertEquals(5, VRBPlugin.getStatusCode());
    }

    @Test
    public void breakDownloadRemovesItAndReportsCancel() throws Exception {
        startDownload(DownloadManager.STATUS_RUNNING);
        poll();

        VRBPlugin.BreakDownload();
        assertEquals(3, VRBPlugin.getStatusCode());
        // An unfiltered query lists every tracked id, so a count of 0 means BreakDownload removed
        // the download from the manager.
        assertEquals(0, activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).getCount());
    }
}
