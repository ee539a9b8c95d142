/*
 * Runs HlsClient and Factory's data provider against a loopback HTTP server whose paths serve
 * registered byte bodies, and records every callback in order. The tests check which segments are
 * fetched and buffered, the callbacks fired, retries after failed requests, and the samples
 * extracted from the TS and fMP4 resources under /hls. The read method and streamInfo poll against
 * a 20-second deadline, so a stalled stream fails with the request log or callback list instead of
 * hanging. The server is closed after each test.
 */
package selnonia

import com.evvovio.playavr.LoopbackServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import selnonia.lowlatencyplayer.HlsClient
import selnonia.lowlatencyplayer.SegmentType
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class HlsTest {
    private val server = LoopbackServer()
    private val callbacks = RecordingCallbacks()
    /**
     * Errors go into the same callback log as "onMessage(E, code, message)", so a test can wait
     * for them like any other call.
     */
    private val errors = object : OnErrorCallback {
        override fun onError(errorCode: Int, ex: Throwable) = callbacks.onMessage("E", errorCode, ex.message!!)
    }

    @After
    fun stop() = server.close()

    /**
     * The resource must exist, or the !! throws.
     */
    private fun resource(path: String) = javaClass.getResource(path)!!.readBytes()

    /** Reads what the client has buffered until it holds length bytes. */
    private fun read(client: HlsClient, length: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        val end = System.currentTimeMillis() + 20000
        while (out.size() < length) {
            check(System.currentTimeMillis() < end) { "read ${out.size()} of $length, ${server.requests}" }
            // A read of 0 means nothing is buffered yet, so the loop waits 20 ms and tries again.
            val n = client.buffer.read(chunk, 0, chunk.size)
            if (n == 0) Thread.sleep(20) else out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * For example, livePlaylist(0, 1, 2) lists seg0 to seg2 after the init map. It has no end tag,
     * so the playlist is live.
     */
    private fun livePlaylist(vararg segments: Int) = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
            segments.joinToString("") { "#EXTINF:1.0,\nseg$it.m4s\n" }

    @Test
    fun aLivePlaylistIsPolledAndOnlyNewSegmentsAreQueuedAfterTheInitSegment() {
        for (i in 0..3) server.put("/live/seg$i.m4s", "segment $i;".toByteArray())
        server.put("/live/init.mp4", "init;".toByteArray())
        val playlist = server.put("/live/index.m3u8", livePlaylist(0, 1, 2).toByteArray())
        val client = HlsClient(server.url("/live/index.m3u8"), callbacks, errors)
        client.connect()

        // 15 bytes is "init;" (5) plus "segment 2;" (10). Only the newest segment is queued on
        // joining, not seg0 or seg1.
        assertEquals("init;segment 2;", String(read(client, 15)))
        assertEquals(SegmentType.MP4, client.segmentType())
        // The handle returned by put is changed in place, so the client's next playlist poll sees
        // seg3 as the only new segment.
        playlist.body = livePlaylist(1, 2, 3).toByteArray()
        assertEquals("segment 3;", String(read(client, 10)))
        client.disconnect()
        // A live stream reports stream type 1, and the VOD test below reports 2.
        assertEquals(listOf("onStreamType(1)"), callbacks.calls)
        assertEquals(listOf("GET /live/init.mp4", "GET /live/seg2.m4s", "GET /live/seg3.m4s"),
            server.requests.filter { !it.endsWith(".m3u8") })
    }

    @Test
    fun aPartAnsweredWithAnErrorIsNotReadAndIsFetchedAgainFromTheNextPlaylist() {
        server.put("/ll/init.mp4", "init;".toByteArray())
        // A failures value of 1 makes the first request for the part answer with an error. The 12
        // bytes read are "init;" (5) plus "part 0;" (7), all from the retry.
        server.put("/ll/seg0.0.m4s", "part 0;".toByteArray()).failures = 1
        server.put("/ll/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PART-INF:PART-TARGET=0.2\n" +
                "#EXT-X-MAP:URI=\"init.mp4\"\n#EXT-X-PART:DURATION=0.2,URI=\"seg0.0.m4s\"\n").toByteArray())
        val client = HlsClient(server.url("/ll/index.m3u8"), callbacks, errors)
        client.connect()

        assertEquals("init;part 0;", String(read(client, 12)))
        client.disconnect()
    }

    @Test
    fun aVodPlaylistReportsItsDurationAndStreamTypeAndIsFetchedWhole() {
        var all = ByteArray(0)
        for (i in 0..2) all += resource("/hls/ts/seg$i.ts").also { server.put("/vod/seg$i.ts", it) }
        // a multivariant playlist is followed to its first variant
        server.put("/vod/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nindex.m3u8\n".toByteArray())
        server.put("/vod/index.m3u8", resource("/hls/ts/index.m3u8"))
        val client = HlsClient(server.url("/vod/master.m3u8"), callbacks, errors)
        client.connect()

        assertArrayEquals(all, read(client, all.size))
        client.disconnect()
        // The VOD stream also reports its duration, which live streams do not.
        assertEquals(listOf("onStreamType(2)", "onDurationChanged(3000)"), callbacks.calls)
        assertEquals(SegmentType.TS, client.segmentType())
    }

    @Test
    fun aPlaylistThatKeepsFailingEndsInTheEndOfFileError() {
        val provider = Factory.createDataProvider(server.url("/missing.m3u8"), callbacks)
        provider.open(server.url("/missing.m3u8"))
        // Nothing is registered on the server, so every playlist request fails until the provider
        // gives up with code 1.
        callbacks.waitFor("onMessage(E, 1, End of File.)")
        provider.close()
        // Every one of the 7 requests is for the missing playlist.
        assertEquals(7, server.requests.size)
    }

    private fun streamInfo(folder: String, vararg files: String) {
        for (file in files) server.put("/$folder/$file", resource("/hls/$folder/$file"))
        val url = server.url("/$folder/index.m3u8")
        val provider = Factory.createDataProvider(url, callbacks)
        provider.open(url)
        val end = System.currentTimeMillis() + 20000
        while (!callbacks.has("onStreamInfo")) {
            check(System.currentTimeMillis() < end) { "no stream info: ${callbacks.calls}" }
            provider.read()
        }
        // After the stream info arrives, reading goes on until both queues hold a sample. This
        // loop has no deadline.
        while (provider.getVideoSamplesQueue().isEmpty() || provider.getAudioSamplesQueue().isEmpty()) provider.read()
        provider.close()
        // The expected values describe the stream in the test resources: 160 × 120 video with
        // 2-channel audio at 44100 Hz.
        assertTrue(callbacks.calls.contains("onStreamInfo(160, 120, 2, 44100)"))
        assertTrue(provider.isAudioReady() && provider.isVideoReady())
    }

    @Test
    fun tsSegmentsAreExtractedIntoTheSampleQueues() = streamInfo("ts", "index.m3u8", "seg0.ts", "seg1.ts", "seg2.ts")

    @Test
    fun fmp4SegmentsAreExtractedIntoTheSampleQueues() =
        streamInfo("fmp4", "index.m3u8", "init.mp4", "seg0.m4s", "seg1.m4s", "seg2.m4s")
}
