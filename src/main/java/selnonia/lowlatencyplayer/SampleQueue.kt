package selnonia.lowlatencyplayer

import selnonia.StopException

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Source of decoder input samples; reads and firstPtsUs may throw StopException.
 */
interface SampleQueue {
    /** Returns the buffered duration in microseconds */
    val bufferUs: Long

    fun discardOutdatedData()

    /**
     * Drops all samples with a PTS older than `ptsUs`.
     */
    fun discardUntil(ptsUs: Long)

    fun clear()

    fun isEmpty(): Boolean

    @Throws(StopException::class)
    fun getSample(byteBuffer: ByteBuffer, sampleInfo: SampleInfo): Int

    /** Returns the buffered duration in milliseconds */
    val bufferMs: Long
        get() = TimeUnit.MICROSECONDS.toMillis(bufferUs)

    @get:Throws(StopException::class)
    val firstPtsUs: Long
}
