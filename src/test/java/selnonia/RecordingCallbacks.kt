/*
 * Implements PlayerCallbacks by turning each call into text such as "onStreamType(2)" and
 * appending it to a shared list, which tests search by prefix. The player's calls add entries
 * while the test thread reads them through has and waitFor, which polls until a prefix shows up or
 * its timeout throws.
 */
package selnonia

import java.util.Collections

/**
 * PlayerCallbacks that keep each call as text ("onStreamType(2)"), and print it when asked to.
 */
class RecordingCallbacks(private val print: Boolean = false) : PlayerCallbacks {
    /**
     * Synchronized so that adds and reads can happen on different threads; code that iterates the
     * list locks it first.
     */
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun record(call: String) {
        calls.add(call)
        if (print) println(call)
    }

    /**
     * Prefix match, so "onMessage(E" matches any error message.
     */
    fun has(prefix: String): Boolean = synchronized(calls) { calls.any { it.startsWith(prefix) } }

    fun waitFor(prefix: String, timeoutMs: Long = 20000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(prefix)) {
            // Throws IllegalStateException listing every recorded call once timeoutMs has passed.
            check(System.currentTimeMillis() < end) { "no $prefix in $calls" }
            Thread.sleep(20)
        }
    }

    /**
     * Arguments appear in declaration order, separated by ", ", which the prefixes in the tests
     * rely on.
     */
    override fun onStreamInfo(width: Int, height: Int, channels: Int, sampleRate: Int) = record("onStreamInfo($width, $height, $channels, $sampleRate)")
    override fun onColorRangeChange(colorRange: Int, colorPrimaries: Int) = record("onColorRangeChange($colorRange, $colorPrimaries)")
    override fun onDurationChanged(duration: Long) = record("onDurationChanged($duration)")
    override fun onFrameRateChange(frameRate: Int) = record("onFrameRateChange($frameRate)")
    override fun onLatencyChange(latency: Int) = record("onLatencyChange($latency)")
    override fun onMessage(level: String, code: Int, message: String) = record("onMessage($level, $code, $message)")
    override fun onPlaybackStart() = record("onPlaybackStart()")
    override fun onPlaybackStop() = record("onPlaybackStop()")
    override fun onPositionChanged(position: Long) = record("onPositionChanged($position)")
    override fun onStreamType(streamType: Int) = record("onStreamType($streamType)")
}
