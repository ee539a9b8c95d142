/*
 * Runs the low-latency HLS player end to end under Robolectric against a local loopback server and
 * checks what it reports through a RecordingCallbacks. Each test serves a resource folder
 * (optionally with its own playlist and per-segment delay), starts playback with a surface and
 * volume, then polls the recorded calls until an expected one appears or a deadline throws. One
 * test drives Synchronizer directly with fabricated AudioTimestamps instead of a stream.
 */
package selnonia

import android.graphics.SurfaceTexture
import android.media.AudioTimestamp
import android.view.Surface
import com.evvovio.playavr.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import selnonia.lowlatencyplayer.LowLatencyStreamPlayer
import selnonia.lowlatencyplayer.Synchronizer

/**
 * PlaybackStandIn replaces platform playback classes, and its decoders are installed before every
 * test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackStandIn::class])
class PlayerTest {
    /**
     * JUnit 4 builds a new instance per test, so each test gets its own server, call log and
     * player.
     */
    private val server = LoopbackServer()
    private val callbacks = RecordingCallbacks()
    private val player = LowLatencyStreamPlayer(callbacks, 300, false)

    @Before
    fun start() = PlaybackStandIn.installDecoders()

    @After
    fun stop() {
        player.stop()
        server.close()
    }

    /** Serves a folder of test data; each segment takes segmentDelayMs to arrive. */
    private fun serve(folder: String, playlist: String? = null, segmentDelayMs: Long = 0): String {
        // Lists the files under the test resource directory /hls/<folder>; a missing folder throws
        // at the !!.
        val files = javaClass.getResource("/hls/$folder")!!.let { java.io.File(it.toURI()).list()!! }
        for (file in files) {
            val resource = server.put("/$folder/$file", javaClass.getResource("/hls/$folder/$file")!!.readBytes())
            // Only segment files are slowed, so the playlist and any other file arrive at once.
            if (file.startsWith("seg")) resource.chunkDelayMs = segmentDelayMs
        }
        // A supplied playlist is put at the index.m3u8 path after the folder's own files.
        playlist?.let { server.put("/$folder/index.m3u8", it.toByteArray()) }
        return server.url("/$folder/index.m3u8")
    }

    /**
     * Iterating a synchronizedList needs the list's own lock; each entry such as
     * "onPositionChanged(1234)" becomes 1234.
     */
    private fun positions() = synchronized(callbacks.calls) {
        callbacks.calls.filter { it.startsWith("onPositionChanged(") }.map { it.substringAfter("(").trimEnd(')').toLong() }
    }

    private fun waitForPosition(ms: Long) {
        val end = System.currentTimeMillis() + 15000
        // Polls every 20 ms and fails after 15 s, printing the positions seen so far.
        while (positions().none { it >= ms }) check(System.currentTimeMillis() < end) { "${positions()}" }.also { Thread.sleep(20) }
    }

    private fun play(url: String) {
        player.play(url)
        // The surface and volume are set only after play has been called.
        player.setSurface(Surface(SurfaceTexture(0)))
        player.setVolume(0.5f)
    }

    @Test
    fun aVodStreamPlaysWithItsInfoAndPausesAndResumes() {
        play(serve("ts"))
        callbacks.waitFor("onPlaybackStart()")
        // by then the whole stream has been read
        waitForPosition(1000)
        // Entries ending in "(" match any arguments.
        for (call in listOf("onStreamType(2)", "onDurationChanged(3000)", "onStreamInfo(160, 120, 2, 44100)",
                "onColorRangeChange(", "onFrameRateChange(")) {
            assertTrue("$call in ${callbacks.calls}", callbacks.has(call))
        }

        player.pause()
        var paused = -1
        val still = System.currentTimeMillis() + 5000
        // Samples the position count every 600 ms until two samples agree, meaning no new position
        // arrived while paused; paused starts at -1, so at least two samples are always taken;
        // fails if the player is still reporting after 5 s.
        while (paused != positions().size) check(System.currentTimeMillis() < still).also { paused = positions().size; Thread.sleep(600) }
        player.resume()
        val end = System.currentTimeMillis() + 10000
        // Resume must bring a new position within 10 s.
        while (positions().size == paused) check(System.currentTimeMillis() < end).also { Thread.sleep(20) }

        player.stop()
        // A second stop must not produce another onPlaybackStop.
        player.stop()
        assertEquals(1, callbacks.calls.count { it == "onPlaybackStop()" })
    }

    @Test
    fun seekOnAVodStreamMovesThePosition() {
        play(serve("fmp4"))
        callbacks.waitFor("onPositionChanged")
        // After the seek, a reported position of at least 2000 must appear.
        player.seek(1_500_000)
        waitForPosition(2000)
    }

    @Test
    fun aLiveStreamReportsItsTypeAndLatency() {
        // the newest segments that cover the target duration: all three, arriving at a live pace
        play(serve("ts", "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXTINF:1.0,\nseg2.ts\n", 700))
        // The playlist has no EXT-X-ENDLIST tag, so it is a live HLS playlist, and stream type 1
        // is expected instead of the 2 seen for VOD.
        callbacks.waitFor("onStreamType(1)")
        callbacks.waitFor("onLatencyChange(")
    }

    @Test
    fun droppedSamplesLowerTheReportedLatencyByNoMoreThanTheLatencyThereWas() {
        val synchronizer = Synchronizer()
        synchronizer.init(0, 44100, 2)
        val start = System.nanoTime()
        // the track stays at 1 s played while time passes
        val at = { ms: Long -> synchronizer.setCurrentPlaybackPosition(AudioTimestamp().apply { framePosition = 44100; nanoTime = start + ms * 1_000_000 }) }
        at(0)
        at(500)
        synchronizer.addOffsetSamples(88200)
        at(1500)
        // With the track stuck at 1 s, the 88200 offset samples must leave the latency at exactly
        // 1000 ms.
        assertEquals(1000L, synchronizer.getLatencyUs() / 1000)
    }

    @Test
    fun aSecondPlayWarnsAndAnUnreachablePlaylistEndsInAnErrorThatStopsThePlayer() {
        play(server.url("/missing.m3u8"))
        // Calls play again without stop, which must give warning code 3.
        player.play(server.url("/other.m3u8"))
        callbacks.waitFor("onMessage(W, 3, Playing has not been stopped.)")
        callbacks.waitFor("onMessage(E, 1, End of File.)")
        // onPlaybackStop must be recorded immediately before the end-of-file error.
        assertEquals("onPlaybackStop()", callbacks.calls[callbacks.calls.indexOf("onMessage(E, 1, End of File.)") - 1])
        player.stop()
        assertEquals(1, callbacks.calls.count { it == "onPlaybackStop()" })
    }

    @Test
    fun aDecoderStopExceptionReachesOnMessageWithItsCode() {
        PlaybackStandIn.failWrites = true
        play(serve("ts"))
        callbacks.waitFor("onMessage(E, 3, Error writing to AudioSource, code=-3)")
        assertTrue(callbacks.has("onPlaybackStop()"))
    }
}
