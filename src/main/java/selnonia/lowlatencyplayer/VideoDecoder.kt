/*
 * Decodes video samples onto a Surface and releases each frame for display only after the
 * synchronizer says its timestamp is due. Output is read only once audio has started.
 * skipVideoFrame drains one frame without rendering it. Each frame reports its position in
 * milliseconds, while a format change reports color range and frame rate instead.
 */
package selnonia.lowlatencyplayer

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import selnonia.PlayerCallbacks

class VideoDecoder(mediaFormat: MediaFormat, sampleQueue: SampleQueue, synchronizer: Synchronizer, callbacks: PlayerCallbacks, private val surface: Surface) :
    MediaDecoder(mediaFormat, sampleQueue, synchronizer, callbacks) {

    /**
     * Counts consecutive dequeue attempts that produced no frame. It is reset on any frame and
     * wraps back to zero after MAX_DEQUEUE_FAILS.
     */
    private var noOutputCount = 0

    public fun skipVideoFrame(): Long? {
        return readOutputBuffer(true)
    }

    override fun handleSkippedPackages(skippedUs: Long) {
        //no op
    }

    override fun configureMediaCodec() {
        mediaCodec!!.configure(mediaFormat, surface, null, 0)
    }

    override fun resume() {
        //no op
    }

    override fun pause() {
        //no op
    }

    override fun dequeueOutput() {
        // Until audio has started, no output is taken, so decoded frames stay queued in the codec.
        if (!synchronizer.hasAudioStarted()) return
        readOutputBuffer(false)
    }

    private fun readOutputBuffer(skipMode: Boolean = false): Long? {
        val outputBufferId = mediaCodec!!.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_BUFFER_TIMEOUT)

        if (outputBufferId >= 0) {
            noOutputCount = 0

            checkLostPackages(bufferInfo.presentationTimeUs)

            // Skip mode releases the frame without rendering it and without waiting, so it is
            // dropped at once.
            if (skipMode) {
                mediaCodec!!.releaseOutputBuffer(outputBufferId, false)
            } else {
                // Sync time
                synchronizer.waitForPts(bufferInfo.presentationTimeUs)
                mediaCodec!!.releaseOutputBuffer(outputBufferId, true)
            }

            // Converts microseconds to milliseconds: a pts of 2_500_000 reports 2500.
            callbacks.onPositionChanged(bufferInfo.presentationTimeUs / 1000)

            return bufferInfo.presentationTimeUs
        } else {
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val outputFormat = mediaCodec?.outputFormat ?: throw RuntimeException("MediaCodec is absent")
                val colorRangeResult = ColorRangeExtractor.getColorRange(outputFormat)
                callbacks.onColorRangeChange(colorRangeResult.colorRange, colorRangeResult.colorSpace)
                // A frame rate of 0 means the output format did not carry one.
                callbacks.onFrameRateChange(if (outputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) else 0)
                // No frame came out here, so there is no timestamp to return.
                return null
            }
            if (++noOutputCount > MAX_DEQUEUE_FAILS) {
                noOutputCount = 0
            }
            return null
        }
    }
}
