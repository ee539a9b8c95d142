/*
 * Stands in for the media content provider, backed by two static lists of rows, one for videos and
 * one for images. The add method fills them and clear empties them. Query picks the list by
 * whether the URI path contains "/video/". It can keep only the rows whose file name equals the
 * first selection argument, and it fills each column the caller asks for from the row. Insert,
 * update, delete and getType answer nothing. The lists outlive a test, so clear has to run after
 * each one.
 */
package com.pelvivio.vrbio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media provider, which Robolectric does not have: answers queries for the videos and
 * images that a test or the example adds, as the device's MediaStore would after a scan.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Each row is {id, full path, file name}, in the order the rows were added.
     */
    private static final List<Object[]> videos = new ArrayList<>();
    private static final List<Object[]> images = new ArrayList<>();

    /**
     * For example, add(true, 1, "/videos/a.mp4") stores {1, "/videos/a.mp4", "a.mp4"} among the
     * videos.
     */
    public static void add(boolean video, long id, String path) {
        (video ? videos : images).add(new Object[] { id, path, new File(path).getName() });
    }

    public static void clear() {
        videos.clear();
        images.clear();
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The columns follow the caller's projection, in the caller's order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : uri.getPath().contains("/video/") ? videos : images) {
            // The selection text itself is ignored. Only the first argument is compared, and only
            // with the file name, so the args {"a.mp4"} match "/videos/a.mp4".
            if (selectionArgs != null && !row[2].equals(selectionArgs[0])) {
                continue;
            }
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                // Any column other than _ID and DATA gets the file name.
                builder.add(column.equals(MediaStore.MediaColumns._ID) ? row[0]
                        : column.equals(MediaStore.MediaColumns.DATA) ? row[1] : row[2]);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Nothing is written. Inserts, updates and deletes change no rows, and the type is
        // unknown.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
