/*
 * Fetches an HLS playlist with OkHttp and follows the first variant of a multivariant playlist,
 * then reloads it repeatedly and forwards what it finds to the constructor callbacks. Each
 * successful poll resolves every segment and part URI against the media playlist's URL and reports
 * the size, the segment format (once), the playlist type (on change) and the init segment (once).
 * It then forwards either all parts or the live segments not yet sent. The wait between polls
 * follows the part target duration, the span of segments just sent, or a fixed timeout after a
 * failure. A VOD or ended playlist reports its total duration and ends the loop, keeping the
 * playlist so seek can run another polling pass on the caller's thread.
 */
package selnonia.lowlatencyplayer

import android.util.Log

import selnonia.OnErrorCallback
import selnonia.StreamType

import java.net.URI

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls an HLS playlist on its own thread and reports what it finds through the callbacks.
 * The playlist type is StreamType.Live, or StreamType.Vod for a VOD or ended playlist, and then
 * polling stops after one pass.
 */
class PlaylistRunnable(
    private val client: OkHttpClient,
    private val url: String,
    private val callbacks: OnErrorCallback,
    private val onPlaylistSize: (Int) -> Unit,
    private val onSegmentType: (SegmentType) -> Unit,
    private val onInitSegment: (Segment) -> Unit,
    private val onSegment: (Segment) -> Unit,
    private val onDuration: (Long) -> Unit,
    private val onPlaylistType: (Int) -> Unit,
) : Runnable {
    /**
     * URI of the newest live segment forwarded; later polls forward only segments that sort after
     * it. Seek clears it.
     */
    private var lastSegmentUri: String? = null
    private var initSegmentSent = false
    /**
     * Counts consecutive failed loads; any successful load resets it to zero.
     */
    private var emptyPollCount: Int = 0
    private var playlistType: Int = StreamType.Unknown
    /**
     * Set only when a VOD or ended playlist stops polling; seek needs it to map a position to a
     * segment.
     */
    private var lastPlaylist: Playlist? = null

    private val parser = M3U8Parser()
    private var segmentType: SegmentType = SegmentType.None
    private val maxEmptyPolls = 5

    /**
     * Fetches and parses url synchronously on the calling thread. For a multivariant playlist it
     * resolves the first variant's URI against url and recurses, so a non-null result carries the
     * media playlist's own URL. A thrown exception, such as a network error or an empty variant
     * list, is logged and becomes null, as do a missing body and an unparseable result.
     */
    private fun loadPlaylist(url: String): PlaylistAndUri? {
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        try {
            val response = call.execute()
            val body = response.body ?: return null
            val plist = parser.parse(body.string())
            body.close()
            if (plist == null) return null
            if (plist.multiVariantPlaylist != null) {
                val multiVariant = plist.multiVariantPlaylist!!
                val firstUri = multiVariant.playlists[0].uri
                val u = URI(url)
                val uri = u.resolve(firstUri).toString()
                return loadPlaylist(uri)
            } else if (plist.playlist != null) {
                return PlaylistAndUri(plist.playlist!!, url)
            } else {
                return null
            }
        } catch (exception: Exception) {
            Log.w("ERROR", exception)
            return null
        }
    }

    /**
     * Segments whose index is at or below this are not forwarded. The start value -1 lets every
     * non-negative index through until seek moves it.
     */
    private var lastSentIndex: Int = -1

    private fun pollPlaylist(url: String) {
        // Interruption is the only exit besides the VOD break; the continue statements below rely
        // on this test to leave without sleeping.
        while (!Thread.currentThread().isInterrupted) {
            val playlistAndUri = loadPlaylist(url)
            var playlist: Playlist?
            var sleepDuration: Long = HlsClient.MANIFEST_FAILED_TIMEOUT
            if (playlistAndUri == null) {
                // Because of the post-increment, the error fires on the seventh consecutive
                // failure (count 6 > 5) and on each failure after it until a load succeeds.
                // Polling continues either way.
                if (emptyPollCount++ > maxEmptyPolls) {
                    callbacks.onError(1, Exception("End of File."))
                }
                if (Thread.currentThread().isInterrupted) continue
            } else {
                emptyPollCount = 0
                playlist = playlistAndUri.playlist
                // toList copies the lists but not their elements, so rewriting uri below also
                // changes the objects that later code reads through playlist.segments.
                var segments = playlist.segments.toList()
                var fragments = playlist.fragments.toList()
                for (segment in segments) {
                    segment.uri = URI(playlistAndUri.uri).resolve(segment.uri).toString()
                }
                for (fragment in fragments) {
                    fragment.uri = URI(playlistAndUri.uri).resolve(fragment.uri).toString()
                }
                if (!Thread.currentThread().isInterrupted) {
                    onPlaylistSize(playlist.segments.size)
                }
                // Decided once, from the first resolved segment URI: a .ts suffix means TS and
                // anything else means MP4. A playlist with parts but no segments leaves it None.
                if (segmentType == SegmentType.None && playlist.segments.isNotEmpty()) {
                    segmentType =
                        if (playlist.segments[0].uri.endsWith(".ts")) SegmentType.TS else SegmentType.MP4
                    if (!Thread.currentThread().isInterrupted) {
                        onSegmentType(segmentType)
                    }
                }
                // VOD or ENDLIST gives Vod, otherwise Live. The callback fires only on a change, and
                // the first successful poll always fires because playlistType starts at Unknown.
                val newPlaylistType = if (playlist.type == "VOD" || playlist.endList == true) StreamType.Vod else StreamType.Live
                if (newPlaylistType != playlistType) {
                    playlistType = newPlaylistType
                    onPlaylistType(playlistType)
                }
                // Sums the newest live segments kept; it stays 0 for VOD playlists and for parts.
                var duration = 0f
                if (fragments.isNotEmpty()) {
                    val initUrl = playlist.initUrl
                    if (initUrl != null && !initSegmentSent) {
                        val uri = URI(playlistAndUri.uri).resolve(initUrl).toString()
                        val initSegment =
                            Segment(initUrl, 0f, uri, -1)
                        if (!Thread.currentThread().isInterrupted) {
                            onInitSegment(initSegment)
                        }
                        initSegmentSent = true
                    }
                    // Every part in the current playlist goes to onSegment on each poll; no URI or
                    // index filter is applied on this path.
                    for (fragment in fragments) {
                        val segment =
                            Segment(fragment.id, fragment.duration, fragment.uri, fragment.index)
                        if (!Thread.currentThread().isInterrupted) {
                            onSegment(segment)
                        }
                    }
                    // Sets the next poll one part target duration later in ms, e.g. 0.5 s gives
                    // 500; without that value the failure timeout stays.
                    playlist.partTargetDuration?.let { sleepDuration = (it * 1000).toLong() }
                } else {
                    // Process segments
                    // Skip already processed segments for live playlists
                    if (playlistType != StreamType.Vod) {
                        // Keeps a segment only if its URI is no shorter than the last one sent and
                        // compares greater as a string. With no previous URI, every segment
                        // passes.
                        segments =
                            segments.filter { segment -> lastSegmentUri?.let { segment.uri.length >= it.length && segment.uri > it } ?: true }
                        // Keep only the newest segments that together cover the target duration
                        for (iSeg in segments.size - 1 downTo 0) {
                            // Walks back from the newest segment. With a target of 6 and durations
                            // 2,2,2,2, the sum reaches 6 at index 1, so drop(1) keeps the last
                            // three. If the sum never reaches the target, all segments stay.
                            duration += segments[iSeg].duration
                            if (duration >= playlist.targetDuration) {
                                segments = segments.drop(iSeg)
                                break
                            }
                        }
                        if (segments.isNotEmpty())
                            lastSegmentUri = segments.last().uri
                    }
                    val initUrl = playlist.initUrl
                    if (initUrl != null && !initSegmentSent) {
                        val uri = URI(playlistAndUri.uri).resolve(initUrl).toString()
                        val initSegment =
                            Segment(initUrl, 0f, uri, -1)
                        if (!Thread.currentThread().isInterrupted) {
                            onInitSegment(initSegment)
                        }
                        initSegmentSent = true
                    }
                    for (segment in segments) {
                        // The lastSentIndex filter applies only on the segment path, which is how
                        // seek skips earlier segments.
                        if (!Thread.currentThread().isInterrupted && segment.index>lastSentIndex)
                            onSegment(segment)
                    }
                    if (duration > 0f) {
                        // Polls again after the span just sent, e.g. 6.0 s becomes 6000 ms.
                        sleepDuration = (duration * 1000).toLong()
                    }
                    else // If we didn't get any useful segments in the playlist, default to the target duration:
                        sleepDuration = (playlist.targetDuration * 1000).toLong()
                }
                // Sums the total in ms over every segment of the playlist, not the filtered list.
                // The break skips the sleep, so run returns.
                if(newPlaylistType == StreamType.Vod) {
                    var durationMs = 0L
                    for (segment in playlist.segments) {
                        durationMs += (segment.duration * 1000).toLong()
                    }
                    onDuration(durationMs)
                    lastPlaylist = playlist
                    break
                }
                // continue reaches the loop test, which is now false, so the thread leaves without
                // sleeping.
                if (Thread.currentThread().isInterrupted) continue
            }
            // If the thread is interrupted during the wait, Thread.sleep throws
            // InterruptedException, which run catches before ending.
            Thread.sleep(sleepDuration)
        }
    }

    override fun run() {
        try {
            pollPlaylist(url)
        } catch (e: InterruptedException) {
            Log.w("Interrupted thread", e)
        }
    }

    /**
     * position is in microseconds and is matched against cumulative segment durations. lastSegment
     * counts the segments that end at or before position: with durations 4,4,4 s and position
     * 5_000_000 it is 1, so only segments with an index above 1 are forwarded. Nothing happens
     * unless a VOD playlist is stored; otherwise the caller's thread is blocked by a new polling
     * pass.
     */
    fun seek(position: Long){
        if(lastPlaylist != null && playlistType == StreamType.Vod){
            lastSegmentUri = null
            var duration = 0L
            val lastPl = lastPlaylist
            var lastSegment = 0
            for(item in lastPl!!.segments){
                duration += (item.duration * 1_000_000).toLong()
                if (duration > position){
                    break
                }
                lastSegment += 1
            }
            lastSentIndex = lastSegment
            pollPlaylist(url)
        }
    }
}
