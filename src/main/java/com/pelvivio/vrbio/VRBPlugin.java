/*
 * Static Android helpers for a Unity app: storage paths and free space, the filesystem type from
 * mount output, media duration and thumbnails, music-stream volume, Wi-Fi level, and one
 * DownloadManager download at a time. The download methods share static state. StartDownload
 * enqueues a request and starts a Timer whose task posts CheckStatus to a Handler once a second.
 * CheckStatus copies the download row into totalSize, downloadedSize and statusCode, which callers
 * poll through the getters. A new download is refused until FinishDownload or BreakDownload clears
 * that state, and thumbnails need InitThumbnailProvider to have stored the ContentResolver first.
 */
package com.pelvivio.vrbio;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class VRBPlugin {

    /**
     * Set by InitThumbnailProvider and read by GetThumbnail and GetContentId, so it must be set
     * before any thumbnail call or those queries dereference null.
     */
    public static ContentResolver mContentResolver;
    
    public static long getTotalSize() {
        return totalSize;
    }

    /**
     * Bytes received so far, as last copied from the download row by UpdateDownloadInfo; it keeps
     * its last value after Clear.
     */
    public static long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * Callers get the enum position, so IDLE=0, WORK=1, SUCCESS=2, CANCEL=3, NO_SPACE=4,
     * UNKNOWN_ERROR=5; reordering DownloadStatus changes the numbers the caller sees.
     */
    public static int getStatusCode() {
        return statusCode.ordinal();
    }

    /**
     * Each permission is checked and requested on its own with its own request code, so the
     * activity may get two separate permission results; checkSelfPermission on Activity needs API
     * 23 or later.
     */
    public static void ReqReadPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            LogE("[VRBIO]: ReqReadPermission[READ_EXTERNAL_STORAGE] - PERMISSION_DENIED ... request");
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 910);
        } else {
            LogT("[VRBIO]: ReqReadPermission[READ_EXTERNAL_STORAGE] - PERMISSION_GRANTED");
        }

        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            LogE("[VRBIO]: ReqReadPermission[WRITE_EXTERNAL_STORAGE] - PERMISSION_DENIED ... request");
            activity.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 919);
        } else {
            LogT("[VRBIO]: ReqReadPermission[WRITE_EXTERNAL_STORAGE] - PERMISSION_GRANTED");
        }
    }

    /**
     * Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000; any failure, such as a missing path, returns Long.MAX_VALUE, so a caller
     * comparing against a needed size sees enough room.
     */
    public static long getFreeSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSizeLong();
            long numBlocks = statFs.getAvailableBlocksLong();
            return blockSize * numBlocks;
        } catch (Exception e) {
            LogE("[VRBIO]: getFreeSpace.Exception: %s", e.getMessage());
            return Long.MAX_VALUE;
        }
    }

    /**
     * Returns -1 when the Wi-Fi service or its connection info is missing; otherwise the RSSI is
     * mapped onto a 100-level scale.
     */
    public static int getWiFiSignalStrength(Context context)
    {
        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if(wman == null)
        {
            return -1;
        }

        WifiInfo wi = wman.getConnectionInfo();

        if(wi == null)
        {
            return -1;
        }

        //return percentage value(0-100):
        int percentage = WifiManager.calculateSignalLevel(wi.getRssi(), 100);

        return percentage;
    }


    /**
     * Formats with java.util.Formatter, so arguments must match the % specifiers in format or
     * formatting throws.
     */
    private static void LogT(String format, Object... args) {
        Formatter f = new Formatter();
        f.format(format, args);
        Log.d("Unity", f.toString());
    }

    private static void LogT(String msg) {
        Log.d("Unity", msg);
    }

    private static void LogE(String msg) {
        Log.e("Unity", msg);
    }

    private static void LogE(String format, Object... args) {
        Formatter f = new Formatter();
        f.format(format, args);
        Log.e("Unity", f.toString());
    }

    /**
     * The metadata value is the duration in milliseconds as text; if the source has none,
     * parseLong gets null and throws NumberFormatException. The retriever is released in finally
     * on every path.
     */
    public static long getDuration(Context context, String URI) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, Uri.parse(URI));
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } finally {
            mmr.release();
        }
    }

    /**
     * volume is an index on the music stream between 0 and GetDeviceMaxVolume; flags 0 changes it
     * without showing the system volume UI.
     */
    public static void SetDeviceVolume(Context context, int volume){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * The int stream index is widened to float so it can be divided by GetDeviceMaxVolume without
     * integer truncation.
     */
    public static float GetDeviceVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static float GetDeviceMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Path of the primary shared storage, not of the app's own files directory.
     */
    public static String GetRootPath_Internal() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String GetRootPath_SDCard(Activity activity) {
        // The removable SD card is expected as the second external files dir

        LogT("[VRBIO]: GetRootPath_SDCard ...");

        File[] fs = activity.getExternalFilesDirs(null);
        String path = "NOT_PRESENT";

        for (int i = 0; i < fs.length; i++) {
            File f = fs[i];
            // A volume that is not available has no files dir.
            if (f == null)
                continue;
            // Strips the app-specific tail from the parent dir: for
            // /storage/ABCD-1234/Android/data/<package>/files the parent is
            // /storage/ABCD-1234/Android/data/<package>, removing "/Android/data/" gives
            // /storage/ABCD-1234<package>, and removing the package name leaves
            // /storage/ABCD-1234.
            String p = f.getParent().replace("/Android/data/", "").replace(activity.getPackageName(), "");
            Boolean isRemovable = Environment.isExternalStorageRemovable(f);
            LogT("### [%s]:%s", isRemovable ? "REM" : "INT", p);

            // Only index 1 is accepted, so a removable volume at another index still yields
            // "NOT_PRESENT".
            if (isRemovable && i == 1)
                path = p;
        }
        LogT("[VRBIO]: GetRootPath_SDCard ... return: %s", path);
        return path;
    }

    /**
     * Same scan as GetRootPath_SDCard, but returns the app's full files directory on the card
     * instead of the volume root.
     */
    public static String GetDataPath_SDCard(Activity activity) {
        // The removable SD card is expected as the second external files dir

        LogT("[VRBIO]: GetDataPath_SDCard ...");

        File[] fs = activity.getExternalFilesDirs(null);
        String path = "NOT_PRESENT";

        for (int i = 0; i < fs.length; i++) {
            File f = fs[i];
            if (f == null)
                continue;
            String p = f.getAbsolutePath();
            Boolean isRemovable = Environment.isExternalStorageRemovable(f);
            LogT("### [%s]:%s", isRemovable ? "REM" : "INT", p);

            if (isRemovable && i == 1)
                path = p;
        }
        LogT("[VRBIO]: GetDataPath_SDCard ...return: %s", path);
        return path;
    }

    /**
     * Returns null if no mount entry matches or running mount fails; errors are logged, not
     * thrown.
     */
    public static String GetTypeOfFlieSystem(String path) {

        LogT("[VRBIO]: GetFlieSystem for '%s'", path);
        String typeOfFileSystem = null;
        String mountPoint = "";
        File file = new File(path);

        try {
            Process process = Runtime.getRuntime().exec("mount");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean isFound = false;

            // The whole mount output is read only after the process has exited.
            process.waitFor();

            while ((line = br.readLine()) != null) {
                LogT("[VRBIO]: GetFlieSystem ... check: '%s'", line);
                String[] values = line.split("\\s+");
                // The loop stops one token early so values[++i] always exists. The token after the
                // longest matching mount point is taken as the filesystem type. For example,
                // "/storage/sdcard1/x" matches "/storage/sdcard1" rather than "/storage", and
                // yields "vfat".
                for (int i = 0; i < values.length - 1; i++) {
                    // /dev/block/mmcblk1p1 /storage/sdcard1 vfat ro,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,ro,mask=0222,dmask=0222,fmask=0222,allow_utime=0020,codepage=cp850,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro,utf8
                    // rootfs / rootfs ro,relatime 0 0
                    // /dev/fuse /mnt/shell/emulated fuse rw,nosuid,nodev,relatime,user_id=1023,group_id=1023,default_permissions,allow_other 0 0

                    if (values[i].equals("/"))
                        continue;

                    // Each line can set the match at most once, because the inner loop breaks, but
                    // later lines can still replace it with a longer mount point, so the longest
                    // prefix over all lines wins.
                    if (file.getAbsolutePath().startsWith(values[i]) && values[i].length() > mountPoint.length()) {
                        mountPoint = values[i];
                        typeOfFileSystem = values[++i];
                        LogT("[VRBIO]: GetFlieSystem ... find: '%s'", typeOfFileSystem);
                        isFound = true;
                        break;
                    }
                }
            }

            br.close();
            process.destroy();

            if (!isFound)
                LogE("[VRBIO]: GetFlieSystem ... can't find");

        } catch (IOException e) {
            LogE("[VRBIO]: GetFlieSystem.ERROR: %s", e.getMessage());
        } catch (InterruptedException e) {
            LogE("[VRBIO]: GetFlieSystem.ERROR: %s", e.getMessage());
        }
        return typeOfFileSystem;
    }

    public static String GetRootPath_Download(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Returns the DATA paths of all external videos as a JSON array string, e.g.
     * ["/a.mp4","/b.mp4"]; DISPLAY_NAME is projected but not read.
     */
    public static String GetRootPath_AllVideosJson(Activity activity){
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String selection = null;
        String sortOrder = null;
        String [] projection = new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME
        };



        // A null cursor makes moveToFirst throw inside the try, so that case also ends in "[]".
        Cursor cursor = activity.getContentResolver().query(uri, projection, selection, null, sortOrder);

        JSONArray jsonVideoPaths = new JSONArray();
        try {
            // An empty result makes getString throw. The exception is caught, so an empty or
            // failed query returns "[]", and the cursor is closed in either case.
            cursor.moveToFirst();

            //Loop thru our results and add the data to the array
            do {
              String  data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
              jsonVideoPaths.put(data);
            } while (cursor.moveToNext());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            //Close the cursor
            if (cursor != null)
                cursor.close();
        }
        return jsonVideoPaths.toString();
    }

    /**
     * Drives the once-a-second poll; non-null only while a download started by StartDownload is
     * being tracked.
     */
    private static Timer timer;

    /**
     * Copied from the download row on each poll; DownloadManager reports -1 until the size is
     * known.
     */
    private static long totalSize;
    private static long downloadedSize;

    /**
     * Non-null only while a download is enqueued, and StartDownload and CheckStatus use it as the
     * in-progress flag.
     */
    private static DownloadManager downloadManager;
    private static long downloadId;

    /**
     * Polled by callers through getStatusCode; UpdateDownloadInfo sets it from the row, Clear
     * resets it to IDLE, BreakDownload leaves it at CANCEL.
     */
    private static DownloadStatus statusCode = DownloadStatus.IDLE;
    
    enum DownloadStatus { 
        IDLE, 
        WORK,
        SUCCESS,
        CANCEL,
        NO_SPACE,
        UNKNOWN_ERROR
    }
    
    public static void StartDownload(final String url, String filename, String localpath) {

        if (downloadManager != null) {
            LogT("[VRBIO]: Finish previous download task");
            return;
        }

        LogT("[VRBIO]: Start download url %s to dir %s filename %s", url, localpath, filename);
        DownloadManager manager = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uriURL = Uri.parse(url);
        File dstDir = new File(localpath);
        File uriDst = new File(dstDir, filename);
        Uri uri = Uri.fromFile(uriDst);

        LogT("[VRBIO]: DM uriDst=%s", uri);
        DownloadManager.Request request = new DownloadManager.Request(uriURL);
        request.setDestinationUri(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI); // restrict the types of networks over which this download may proceed
        request.setVisibleInDownloadsUi(false); // hide this download from the public Downloads UI (visible by default)
        try {
            // downloadManager is set only once the download is enqueued, so a request that fails
            // here or above does not refuse the next StartDownload.
            downloadId = manager.enqueue(request);
            downloadManager = manager;
        } catch (Exception e) {
            LogE("[VRBIO]: Start download exception: %s", e.getMessage());
            return;
        }

        // new Handler() binds to the calling thread's Looper, so StartDownload must run on a
        // thread that has one, and CheckStatus then runs on that thread instead of the Timer
        // thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CheckStatus();
            }
        };

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        };

        timer = new Timer();
        // First poll is posted at once and then every UPDATE_TIMER_INTERVAL ms until Clear cancels
        // the timer.
        timer.schedule(timerTask, 0, UPDATE_TIMER_INTERVAL);
    }

    /**
     * -1 means nothing logged yet, so the first status LogIfChanged sees is always logged.
     */
    private static int prevStatus = -1;
    private static int prevReason = -1;

    /**
     * Removes every download this DownloadManager returns in the pending, running, paused or
     * failed states, not only downloadId; it works even with no tracked download by fetching the
     * service itself.
     */
    public static void BreakDownload() {
        LogT("[VRBIO]: BreakDownload");

        DownloadManager dm = downloadManager;
        
        if (downloadManager == null)
            dm = (DownloadManager)UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        
        if (dm == null)
            return;

        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any of the four states.
        query.setFilterByStatus(
                DownloadManager.STATUS_PENDING |
                        DownloadManager.STATUS_RUNNING |
                        DownloadManager.STATUS_PAUSED |
                        DownloadManager.STATUS_FAILED);

        Cursor c = dm.query(query);
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));

                dm.remove(id);
            }
            c.close();
        }

        Clear();
        // Set after Clear because Clear resets statusCode to IDLE; callers then read CANCEL until
        // the next Clear.
        statusCode = DownloadStatus.CANCEL;
    }
    
    /**
     * Callers call this after reading SUCCESS or an error, since StartDownload refuses a new
     * download while downloadManager is still set.
     */
    public static void FinishDownload() {
        LogT("[VRBIO]: FinishDownload");
        Clear();
    }

    /**
     * Cancelling the timer stops new posts, but a CheckStatus already queued on the Handler may
     * still run; it then returns early because downloadManager is null.
     */
    private static void Clear() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        downloadManager = null;
        downloadId = 0;
        statusCode = DownloadStatus.IDLE;
        prevStatus = -1;
        prevReason = -1;
    }

    /**
     * Runs on the Handler thread each tick; if the row is gone, moveToFirst is false and the
     * fields keep their last values.
     */
    private static void CheckStatus() {
        if (downloadManager == null)
            return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c;

        try {
            c = downloadManager.query(query);
            if (c == null)
                return;

            if (c.moveToFirst()) {
                UpdateDownloadInfo(c);
            }

            c.close();
        } catch (Exception e) {
            // Sizes are logged in whole MiB by integer division, e.g. 5,500,000 bytes shows as 5.
            LogE("[VRBIO]: Failed to check status, Downloaded size: %d, Total size: %d, Status code: %s",
                    downloadedSize / 1024 / 1024,
                    totalSize / 1024 / 1024,
                    getStatusCodeString());
            LogE("[VRBIO]: CheckStatus exception: %s", e.getMessage());
        }
    }

    /**
     * Logs on any status change; for paused or failed it also logs when only the reason changes,
     * e.g. paused for network and then paused waiting to retry gives two lines, while repeated
     * running ticks give one.
     */
    private static void LogIfChanged(String message, int status, int reason) {
        // Не надо спамить в лог каждую секунду то же самое!

        if (status != prevStatus) {
            prevStatus = status;
            prevReason = reason;
            LogT("[VRBIO]: DWL Status = %s", message);

        } else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED) {
            if (reason != prevReason) {
                prevReason = reason;
                LogT("[VRBIO]: DWL Status = %s", message);
            }
        }
    }    
    
    /**
     * Maps DownloadManager states onto DownloadStatus: pending, running and every paused reason
     * become WORK, successful becomes SUCCESS, a failed download becomes NO_SPACE for insufficient
     * space and UNKNOWN_ERROR otherwise; any other status leaves statusCode unchanged.
     */
    private static void UpdateDownloadInfo(Cursor c) {
        if (c == null)
            return;
        int status;
        int reason;

        // Re-read from the row, which was filtered by this id, so it stays the same value.
        downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        downloadedSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        switch (status) {
            case DownloadManager.STATUS_PENDING:
                statusCode = DownloadStatus.WORK;
                LogIfChanged("STATUS_PENDING", status, reason);
                break;
            case DownloadManager.STATUS_RUNNING:
                statusCode = DownloadStatus.WORK;
                LogIfChanged("STATUS_RUNNING", status, reason);
                break;
            case DownloadManager.STATUS_PAUSED:

                // Every paused reason still counts as WORK, since DownloadManager may resume it;
                // the reason only changes the log text.
                switch (reason) {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        statusCode = DownloadStatus.WORK;
                        LogIfChanged("STATUS_PAUSED.PAUSED_WAITING_TO_RETRY", status, reason);
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        statusCode = DownloadStatus.WORK;
                        LogIfChanged("STATUS_PAUSED.PAUSED_WAITING_FOR_NETWORK", status, reason);
                        break;
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        statusCode = DownloadStatus.WORK;
                        LogIfChanged("STATUS_PAUSED.STATUS_PAUSED", status, reason);
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        statusCode = DownloadStatus.WORK;
                        LogIfChanged("STATUS_PAUSED.PAUSED_UNKNOWN", status, reason);
                        break;
                    default:
                        statusCode = DownloadStatus.WORK;
                        LogIfChanged("STATUS_PAUSED.REASON_CODE_" + reason, status, reason);
                        break;
                }

                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                statusCode = DownloadStatus.SUCCESS;
                LogIfChanged("STATUS_SUCCESSFUL", status, reason);
                break;

            case DownloadManager.STATUS_FAILED:

                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_CANNOT_RESUME", status, reason);
                        break;

                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_DEVICE_NOT_FOUND", status, reason);
                        break;

                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_FILE_ALREADY_EXISTS", status, reason);
                        break;

                    case DownloadManager.ERROR_FILE_ERROR:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_FILE_ERROR", status, reason);
                        break;

                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_HTTP_DATA_ERROR", status, reason);
                        break;

                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        statusCode = DownloadStatus.NO_SPACE;
                        LogIfChanged("STATUS_FAILED.ERROR_INSUFFICIENT_SPACE", status, reason);
                        break;

                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_TOO_MANY_REDIRECTS", status, reason);
                        break;

                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_UNHANDLED_HTTP_CODE", status, reason);
                        break;

                    case DownloadManager.ERROR_UNKNOWN:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_UNKNOWN", status, reason);
                        break;

                    default:
                        statusCode = DownloadStatus.UNKNOWN_ERROR;
                        LogIfChanged("STATUS_FAILED.ERROR_CODE_" + reason, status, reason);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used only to label the status in the CheckStatus failure log.
     */
    private static String getStatusCodeString() {
        String retValue = null;

        switch (statusCode) {
            case IDLE:
                retValue = "IDLE";
                break;
            case CANCEL:
                retValue = "CANCEL";
                break;
            case NO_SPACE:
                retValue = "NO_SPACE";
                break;
            case SUCCESS:
                retValue = "SUCCESS";
                break;
            case UNKNOWN_ERROR:
                retValue = "UNKNOWN_ERROR";
                break;
            case WORK:
                retValue = "WORK";
                break;
        }

        return retValue;
    }
    
    /**
     * Poll period in ms for the Timer started by StartDownload.
     */
    private static final int UPDATE_TIMER_INTERVAL = 1000; // mSec

    public static void InitThumbnailProvider(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * The MIME type is guessed only from the file name's extension; unknown extensions, types
     * other than image or video, files not found in MediaStore, and missing thumbnails all return
     * null.
     */
    public static ManagedBitmap GetThumbnail(final String path) {
        String type = null;
        File file = new File(path);
        Bitmap bmp;

        // Get file MIME-type
        type = URLConnection.guessContentTypeFromName(file.getName());

        if (type == null)
            return null;

        // return thumbnail of image
        if (type.startsWith("image")) {
            Integer id = GetContentId(file, false);

            if (id == null)
                return null;
            
            bmp = MediaStore.Images.Thumbnails.getThumbnail(
                    mContentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null );
            if (bmp == null)
                return null;

            // The ManagedBitmap is built before recycle frees the source bitmap's pixels, so bmp
            // must not be used after recycle.
            ManagedBitmap mbmp = new ManagedBitmap(bmp);
            bmp.recycle();
            return mbmp;
        }

        // return thumbnail of video
        if (type.startsWith("video")) {
            Integer id = GetContentId(file, true);

            if (id == null)
                return null;

            bmp = MediaStore.Video.Thumbnails.getThumbnail(
                    mContentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null );
            if (bmp == null)
                return null;

            ManagedBitmap mbmp = new ManagedBitmap(bmp);
            bmp.recycle();
            return mbmp;
        }
        return null;
    }

    /**
     * Looks up the MediaStore _ID by display name. No row gives null, one row gives its id, and
     * with several rows the one whose DATA path shares the longest ending with the file's absolute
     * path wins, the earlier row on ties.
     */
    private static Integer GetContentId(File file, boolean isVideo) {

        // The Video column names are also used for the images table; _ID and DATA name the same
        // columns there.
        String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor c = mContentResolver.query(uri, proj,
                MediaStore.Video.Media.DISPLAY_NAME + "=?",
                new String[] {file.getName()}, null);

        if (c == null)
            return null;

        Integer index = null;

        int count = c.getCount();
        int index_id = c.getColumnIndex(MediaStore.Video.Media._ID);
        int index_data = c.getColumnIndex(MediaStore.Video.Media.DATA);

        if (count == 1) {
            c.moveToFirst();
            index = c.getInt(index_id);
        } else if (count >= 2) {
            // если совпадений больше одного ищем из подходящих

            int winner = -1; // наибольшая длина совпадающего окончания пути
            String fileName = file.getAbsolutePath();

            // The cursor starts before the first row, so moveToNext visits every row from the
            // first.
            while (c.moveToNext()) {
                String path = c.getString(index_data);
                int i = CompareStrings(fileName, path);

                // For /sdcard/A/clip.mp4, a row /sdcard/B/clip.mp4 scores 9 ("/clip.mp4") and a
                // row /sdcard/A/clip.mp4 scores 18, so the latter's id is kept.
                if (i > winner) {
                    winner = i;
                    index = c.getInt(index_id);
                }
            }
        }

        c.close();
        return index;
    }

    /**
     * Counts how many trailing characters a and b share, e.g. "abc.mp4" and "xbc.mp4" give 6; it
     * is 0 if the last characters differ or a string is empty.
     */
    private static int CompareStrings(String a, String b) {

        int aLength = a.length();
        int bLength = b.length();
        int minimumLength = (aLength < bLength) ? aLength : bLength;
        int result = 0;

        for (int i = 0; i < minimumLength; i++) {
            if (a.charAt(aLength - 1 - i) != b.charAt(bLength - 1 - i))
                return result;

            result++;
        }
        return result;
    }
    
    // DOWNLOAD_TASK_CODE для проверки
    public static String DownloadTask_Start(Activity activity, String url) {
        return "TEST_UID";
    }

    // DOWNLOAD_TASK_CODE для проверки
    public static int DownloadTask_GetStatus(String uid) {
        return 3;
    }

    // DOWNLOAD_TASK_CODE для проверки
    public static String DownloadTask_GetErrorMsg(String uid) {
        return "";
    }

    // DOWNLOAD_TASK_CODE для проверки
    public static long DownloadTask_GetDownloadBytesDelta(String uid) {
        return 0;
    }
}
