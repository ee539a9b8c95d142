/*
 * Robolectric's download manager shadow, extended so that the code under test sees what a device
 * reports. Enqueue and remove keep a static id list in step with the superclass, and query walks
 * that list. It keeps the downloads that pass the query's id filter and status filter, and reports
 * each one's reason from a map the test fills. The reset method clears both tables along with the
 * superclass, so ids and reasons from one test never reach the next. The request and lastId
 * methods let a test reach the request that the code under test has just enqueued.
 */
package com.pelvivio.vrbio;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's DownloadManager with what the device's also does: a query filtered by status, a
 * cursor that walks to its end, and the reason of a paused or failed download (set by the caller
 * as the device would).
 */
@Implements(DownloadManager.class)
public class DownloadManagerStandIn extends ShadowDownloadManager {
    /**
     * Live download ids in enqueue order. Query walks this list, so rows come back in the order
     * the downloads started.
     */
    private static final List<Long> ids = new ArrayList<>();
    /**
     * Reason per download id. An id with no entry is reported with reason 0.
     */
    private static final Map<Long, Integer> reasons = new HashMap<>();

    /**
     * The superclass state is cleared too, so a request that getRequest finds always has its id in
     * this list.
     */
    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        ids.clear();
        reasons.clear();
    }

    public static void setReason(long id, int reason) {
        reasons.put(id, reason);
    }

    /**
     * Throws IndexOutOfBoundsException when no download has been enqueued since the last reset.
     */
    public static long lastId() {
        return ids.get(ids.size() - 1);
    }

    public static ShadowRequest request(DownloadManager manager, long id) {
        // The first extract gets the manager's shadow, whose getRequest returns the real Request.
        // The second extract gets that request's ShadowRequest, where the test sets the status and
        // sizes.
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ids.add(id);
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... removed) {
        // The element is a primitive long, and a long can't narrow to remove's int parameter. So
        // Java boxes it and calls remove(Object), which removes by value, not by index.
        Arrays.stream(removed).forEach(id -> ids.remove(id));
        return super.remove(removed);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Null when the query has no id filter, which then lets every id through.
        long[] filterIds = ((ShadowQuery) Shadow.extract(query)).getIds();
        // Read by reflection because Query exposes no getter for it. Null means no status filter.
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR });
        for (long id : ids) {
            ShadowRequest request = Shadow.extract(getRequest(id));
            // A row is kept when its status shares a bit with the flags. For example, flags
            // STATUS_RUNNING|STATUS_PAUSED (2|4 = 6) keep a running download (2 & 6 = 2) and drop
            // a successful one (8 & 6 = 0).
            if ((filterIds == null || Arrays.stream(filterIds).anyMatch(x -> x == id))
                    && (statusFlags == null || (request.getStatus() & statusFlags) != 0)) {
                // The values must stay in the same order as the column names above.
                cursor.addRow(new Object[] { id, request.getStatus(), reasons.getOrDefault(id, 0),
                        request.getTotalSize(), request.getBytesSoFar() });
            }
        }
        return cursor;
    }
}
