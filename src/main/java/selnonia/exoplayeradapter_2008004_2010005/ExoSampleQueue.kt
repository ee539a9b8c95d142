/*
 * Adapts a library sample queue to the player's SampleQueue interface. Samples written into the
 * queue that getQueue hands out are read one at a time by getSample into the caller's ByteBuffer,
 * and the key-frame flag and timestamp are copied into a SampleInfo. Every read reuses one
 * DecoderInputBuffer and one FormatHolder. Buffer depth runs from the first queued timestamp to
 * the largest queued one, and clear resets the queue and its allocator together.
 */
package selnonia.exoplayeradapter_2008004_2010005

import selnonia.StopException
import selnonia.lowlatencyplayer.SampleInfo
import selnonia.lowlatencyplayer.SampleQueue

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.FormatHolder
import com.google.android.exoplayer2.decoder.DecoderInputBuffer
import com.google.android.exoplayer2.upstream.DefaultAllocator

import java.nio.ByteBuffer

class ExoSampleQueue :  SampleQueue {
    private val allocator = DefaultAllocator(true, 0x10000)
    private val sampleQueue = com.google.android.exoplayer2.source.SampleQueue(allocator)

    override val bufferMs: Long get() = super.bufferMs
    override val firstPtsUs: Long
        get() {
            val firstTimestampUs = sampleQueue.firstTimestampUs
            // The library reports Long.MIN_VALUE when nothing is queued, and here that becomes a
            // StopException with code 3.
            if (firstTimestampUs == Long.MIN_VALUE) {
                throw StopException(3, "Media queue is empty.")
            }
            return firstTimestampUs
        }
    override val bufferUs: Long
        get() {
            val firstTimestampUs = sampleQueue.firstTimestampUs
            // With a first timestamp of 1000000 and a largest of 1500000, the depth is 500000 µs;
            // an empty queue gives 0.
            return if (firstTimestampUs == Long.MIN_VALUE) {
                0
            } else sampleQueue.largestQueuedTimestampUs - firstTimestampUs
        }


    override fun getSample(byteBuffer: ByteBuffer, sampleInfo: SampleInfo): Int {
        inputBuffer.clear()
        inputBuffer.data = byteBuffer
        // -4 means a sample was copied into the buffer. -5 means a format was read instead: this
        // happens when the queue's format differs from formatHolder's, and the holder then takes
        // that format. Every case other than -4 returns -1.
        when (sampleQueue.read(formatHolder, inputBuffer, false, false, Long.MAX_VALUE)) {
            -4 -> {
                if (inputBuffer.isFlagsOnly) {
                    throw StopException(1, "End of stream")
                }
                // The size is taken before flip, because flip moves the position back to 0.
                val size = inputBuffer.data.position()
                inputBuffer.flip()
                sampleInfo.isKeyFrame = inputBuffer.isKeyFrame
                sampleInfo.ptsUs = inputBuffer.timeUs
                return size
            }
            -3 -> return -1
            -5 -> return -1
            -1 -> return -1
            else -> return -1
        }
    }

    override fun clear() {
        // The queue hands its allocations back to the allocator first, so the allocator reset that
        // follows can trim them.
        sampleQueue.reset()
        allocator.reset()
        inputBuffer.data = null
        inputBuffer.clear()
    }

    override fun discardOutdatedData() {
        sampleQueue.discardToRead()
    }

    override fun discardUntil(ptsUs: Long) {
        // Discards up to the key frame at or before ptsUs, and may go past the read position.
        sampleQueue.discardTo(ptsUs, true, false)
    }

    override fun isEmpty(): Boolean {
        return !sampleQueue.hasNextSample()
    }

    fun getQueue(): com.google.android.exoplayer2.source.SampleQueue {
        return sampleQueue
    }

    /**
     * Setting the expected format here lets the first read return a sample rather than -5.
     */
    fun setFormat(format: Format) {
        formatHolder.format = format
    }


    private val inputBuffer = DecoderInputBuffer(1)
    private val formatHolder = FormatHolder()
}
