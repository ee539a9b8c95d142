package selnonia.lowlatencyplayer

import selnonia.OnErrorCallback
import selnonia.PlayerCallbacks
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Fetches an HLS stream with two threads: the playlist thread queues segments and the data thread
 * downloads them into buffer. The segment lists are shared between the two through the callbacks
 * below.
 */
class HlsClient(
    private val url: String,
    private val callbacks: PlayerCallbacks,
    private val onErrorCallback: OnErrorCallback
) {

    @Volatile
    private var connected = false

    companion object {
        const val MANIFEST_FAILED_TIMEOUT: Long = 1000
        const val CONNECT_TIMEOUT_MILLIS = 5000L
        const val UPDATE_TIMEOUT = 50L
    }

    private var playlistThread: Thread? = null
    private var dataThread: Thread? = null
    private var playlistRunnable: PlaylistRunnable? = null
    private var dataRunnable: DataRunnable? = null

    val buffer = Buffer()

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        .build()

    // Segments waiting to be picked up by the data thread. The playlist thread, the data thread
    // and seek() each change the three lists only while holding segmentQueue's lock.
    private val segmentQueue = ArrayList<Segment>()
    private val completedSegments = ArrayList<Segment>()
    private val heldSegments = ArrayList<Segment>()
    /**
     * Limits the completedSegments history. It starts at 64, and the playlist callback can only
     * raise it, never lower it.
     */
    @Volatile
    private var maxCompleted = AtomicInteger(64)

    private var segmentType: SegmentType = SegmentType.None

    /**
     * Set by the data thread after each pass: true once the playlist thread has stopped (it stops
     * only after a VOD or ended playlist queued all its segments) and every queued segment has
     * been fetched.
     */
    @Volatile
    private var ended = false

    fun connect() {
        connected = true

        playlistRunnable = PlaylistRunnable(
            httpClient,
            url,
            onErrorCallback,
            { value ->
                // Grow the completed-segment history to at least the given size.
                if (maxCompleted.get() < value) {
                    maxCompleted.set(value)
                }
            },
            {
                // Set the segment type reported by the playlist.
                segmentType = it
            },
            { segment ->
                synchronized(segmentQueue) { segmentQueue.add(segment) }
            },
            { segment ->
                // Add the segment unless it is already queued, completed or held.
                synchronized(segmentQueue) {
                    if (!segmentQueue.contains(segment) && !completedSegments.contains(segment) && !heldSegments.contains(segment)) {
                        segmentQueue.add(segment)
                    }
                }
            },
            {
                callbacks.onDurationChanged(it)
            },
            {
                callbacks.onStreamType(it)
            })
        // interrupt() only asks the old thread to stop. It does not wait for it, so the old and
        // new threads can briefly overlap.
        if (playlistThread != null) {
            playlistThread?.interrupt()
            playlistThread = null
        }
        playlistThread = Thread(playlistRunnable)

        dataRunnable = DataRunnable(
            httpClient,
            {
                synchronized(segmentQueue) { segmentQueue.isNotEmpty() }
            },
            {
                // Takes from the front, so segments are handled in queue order. The callback before
                // this one reports whether a segment is waiting; a seek may empty the queue between
                // the two, and then this gives null.
                synchronized(segmentQueue) { segmentQueue.removeFirstOrNull() }
            },
            { segment ->
                synchronized(segmentQueue) { heldSegments.add(segment) }
            },
            { segment ->
                synchronized(segmentQueue) { heldSegments.remove(segment) }
            },
            { data ->
                buffer.add(data)
            },
            { segment ->
                synchronized(segmentQueue) { completedSegments.add(segment) }
            },
            {
                // Drops at most one oldest entry per call. For example, with a cap of 64, a 65th
                // completed segment removes the first.
                synchronized(segmentQueue) {
                    if (completedSegments.size > maxCompleted.get()) {
                        completedSegments.removeAt(0)
                    }
                    ended = playlistThread?.isAlive == false && segmentQueue.isEmpty()
                }
            }
        )
        if (dataThread != null) {
            dataThread?.interrupt()
            dataThread = null
        }
        dataThread = Thread(dataRunnable)

        // Both threads start only after both runnables exist, because each runnable's callbacks
        // touch lists the other one fills.
        playlistThread!!.start()
        dataThread!!.start()
    }

    fun disconnect() {
        // Cleared first, so isClosed() reports closed even while the interrupted threads are still
        // winding down.
        connected = false
        if (playlistThread != null) {
            playlistThread?.interrupt()
            playlistThread = null
            playlistRunnable = null
        }
        if (dataThread != null) {
            dataThread?.interrupt()
            dataThread = null
            dataRunnable = null
        }
    }

    fun isClosed(): Boolean {
        return !connected
    }

    fun isEnded(): Boolean {
        return ended
    }

    @Throws(InterruptedException::class)
    fun seek(position: Long) {
        // Does nothing before connect() or after disconnect(), because both runnables are null
        // then.
        if (playlistRunnable != null) {
            if (dataRunnable != null) {
                // The flag stays raised while the queue, history, held list and buffer are emptied
                // and the playlist repositions.
                dataRunnable!!.isSeeking = true
                synchronized(segmentQueue) {
                    segmentQueue.clear()
                    heldSegments.clear()
                    completedSegments.clear()
                }
                buffer.clear()
                playlistRunnable!!.seek(position)
                dataRunnable!!.isSeeking = false
            }
        }
    }

    fun segmentType(): SegmentType {
        return segmentType
    }
}
