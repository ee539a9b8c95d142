/*
 * Base for a MediaCodec decoder fed from a SampleQueue: process creates, configures and starts the
 * codec on its first call, then each call copies at most one sample into an input buffer, trims
 * outdated queue data and lets the subclass drain output. Subclasses supply configuration, pause,
 * resume, output draining and the response to PTS gaps that checkLostPackages detects.
 */
package selnonia.lowlatencyplayer

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import selnonia.PlayerCallbacks
import selnonia.StopException
import java.io.Closeable
import kotlin.math.abs

abstract class MediaDecoder(
    val mediaFormat: MediaFormat,
    val sampleQueue: SampleQueue,
    val synchronizer: Synchronizer,
    val callbacks: PlayerCallbacks
) : Closeable {
    protected var mediaCodec: MediaCodec? = null
    var expectedIntervalUs = 0L
    /**
     * Zero means no previous PTS, so a first sample at PTS 0 delays learning the interval by one
     * sample.
     */
    private var lastPtsUs = 0L
    private var needsConfigure = true

    /**
     * The setter calls pause or resume on every assignment, even when the value is unchanged.
     */
    var isPaused = false
        set(value) {
            if (value) pause() else resume()
            field = value
        }

    protected val bufferInfo = MediaCodec.BufferInfo()
    private val sampleInfo = SampleInfo()

    abstract fun configureMediaCodec()
    abstract fun pause()
    abstract fun resume()
    abstract fun dequeueOutput()
    abstract fun handleSkippedPackages(skippedUs: Long)

    fun process() {
        if (needsConfigure) {
            needsConfigure = false
            mediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME)!!)
            configureMediaCodec()
            mediaCodec!!.start()
            Log.d(javaClass.simpleName, "--------------------------------- MediaCodec started")
        }

        if (!sampleQueue.isEmpty() && sampleQueue.bufferMs > 0) {
            // MediaCodec timeouts are in microseconds; a negative index means no buffer came free
            // and nothing is fed.
            val inputBufferIndex = mediaCodec!!.dequeueInputBuffer(DEQUEUE_INPUT_BUFFER_TIMEOUT)
            if (inputBufferIndex >= 0) {
                val inputBuffer = mediaCodec!!.getInputBuffer(inputBufferIndex)
                    ?: throw StopException(4, "Cannot get an input buffer")
                var size = sampleQueue.getSample(inputBuffer, sampleInfo)
                val flags: Int
                val ptsUs: Long
                // A failed copy still queues the buffer, empty with PTS 0, so its index goes back
                // to the codec.
                if (size < 0) {
                    Log.e(javaClass.simpleName, "IN: Cannot get a sample with buffer = ${sampleQueue.bufferMs}")
                    flags = 0
                    ptsUs = 0
                    size = 0
                } else {
                    flags = if (sampleInfo.isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    inputBuffer.flip()
                    ptsUs = sampleInfo.ptsUs
                }
                mediaCodec!!.queueInputBuffer(inputBufferIndex, 0, size, ptsUs, flags)
            }
            // Runs after every input attempt, even when no input buffer was free.
            sampleQueue.discardOutdatedData()
        }

        dequeueOutput()
    }

    // Learns the PTS interval from the first two samples and reports gaps larger than 1.5 intervals
    protected fun checkLostPackages(presentationTimeUs: Long) {
        if (expectedIntervalUs == 0L && lastPtsUs != 0L) {
            expectedIntervalUs = presentationTimeUs - lastPtsUs
            if (expectedIntervalUs < 0) throw StopException(4, "Unexpected PTS interval: ${expectedIntervalUs}us")
        }
        // With last 1_000_000 us and interval 33_333 us, PTS 1_100_000 differs by 100_000, above
        // 49_999.5, so skipped is 66_667 us; abs also catches backward jumps, giving a negative
        // skipped.
        if (expectedIntervalUs != 0L && abs(lastPtsUs - presentationTimeUs).toFloat() > 1.5f*expectedIntervalUs) {
            val skipped = presentationTimeUs - (lastPtsUs + expectedIntervalUs)
            Log.w(javaClass.simpleName, "Previous presentation time ${lastPtsUs}us, Expected interval ${expectedIntervalUs}us, Current presentation time ${presentationTimeUs}us, Skipped ${skipped}us")
            handleSkippedPackages(skipped)
        }
        lastPtsUs = presentationTimeUs
    }

    /**
     * mediaCodec is null if process() never ran. The queue is cleared either way. A codec in its
     * error state throws from stop(); it is released all the same.
     */
    override fun close() {
        try {
            mediaCodec?.stop()
        } catch (_: IllegalStateException) {
        }
        mediaCodec?.release()
        sampleQueue.clear()
    }

    companion object {
        const val DEQUEUE_INPUT_BUFFER_TIMEOUT = 1000L
        const val DEQUEUE_OUTPUT_BUFFER_TIMEOUT = 1000L
        const val MAX_DEQUEUE_FAILS = 20
    }
}
