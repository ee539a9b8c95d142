package selnonia

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.upstream.DefaultAllocator

import selnonia.lowlatencyplayer.SampleInfo
import selnonia.lowlatencyplayer.SampleQueue

import java.nio.ByteBuffer

/**
 * media3's SampleQueue behind the player's SampleQueue: the extractor writes into queue, the
 * decoders read samples out.
 */
class ExoSampleQueue : SampleQueue {
    /**
     * Allocator with trim-on-reset enabled and 64 KiB allocation units; clear() relies on the trim
     * to give memory back.
     */
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    val queue: androidx.media3.exoplayer.source.SampleQueue =
        androidx.media3.exoplayer.source.SampleQueue.createWithoutDrm(allocator)
    private val inputBuffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    private val formatHolder = FormatHolder()

    override val firstPtsUs: Long
        get() {
            val firstTimestampUs = queue.firstTimestampUs
            // Long.MIN_VALUE means the queue holds no samples.
            if (firstTimestampUs == Long.MIN_VALUE) {
                throw StopException(3, "Media queue is empty.")
            }
            return firstTimestampUs
        }

    /**
     * The span from the first to the largest queued timestamp; 0 for an empty queue.
     */
    override val bufferUs: Long
        get() {
            val firstTimestampUs = queue.firstTimestampUs
            return if (firstTimestampUs == Long.MIN_VALUE) 0
            else queue.largestQueuedTimestampUs - firstTimestampUs
        }

    /**
     * Reads the next sample straight into byteBuffer and returns its size, or -1 when no sample
     * was read (nothing queued, or a format read).
     */
    @Synchronized
    override fun getSample(byteBuffer: ByteBuffer, sampleInfo: SampleInfo): Int {
        inputBuffer.clear()
        inputBuffer.data = byteBuffer
        if (queue.read(formatHolder, inputBuffer, 0, false) != C.RESULT_BUFFER_READ) {
            return -1
        }
        if (inputBuffer.isEndOfStream) {
            throw StopException(1, "End of stream")
        }
        // Size is taken before flip(), which moves the position back to 0.
        val size = inputBuffer.data!!.position()
        inputBuffer.flip()
        sampleInfo.isKeyFrame = inputBuffer.isKeyFrame
        sampleInfo.ptsUs = inputBuffer.timeUs
        return size
    }

    /**
     * Synchronized with the decoders' reads, which media3's queue does not allow during a reset.
     */
    @Synchronized
    override fun clear() {
        // The queue is reset first so its allocations go back to the allocator before the
        // allocator is trimmed.
        queue.reset()
        allocator.reset()
        inputBuffer.data = null
        inputBuffer.clear()
    }

    @Synchronized
    override fun discardOutdatedData() {
        queue.discardToRead()
    }

    @Synchronized
    override fun discardUntil(ptsUs: Long) {
        // Discards up to the keyframe at or before ptsUs, even past the current read position.
        queue.discardTo(ptsUs, true, false)
    }

    override fun isEmpty(): Boolean = queue.readIndex == queue.writeIndex

    fun setFormat(format: Format) {
        formatHolder.format = format
    }
}
