/*
 * Declares a media source that opens a URI, reads into separate audio and video sample queues,
 * seeks, and reports readiness per track. It also builds decoders that match those queues.
 */
package selnonia.lowlatencyplayer

import android.view.Surface
import selnonia.PlayerCallbacks
import java.io.Closeable
import java.io.IOException

interface DataProvider : Closeable {
    @Throws(IOException::class)
    fun open(uri: String)
    @Throws(IOException::class)
    fun read()
    /**
     * Declares InterruptedException, so an implementation may wait while seeking.
     */
    @Throws(InterruptedException::class)
    fun seek(position: Long)

    fun getAudioSamplesQueue(): SampleQueue

    fun getVideoSamplesQueue(): SampleQueue

    fun isVideoReady(): Boolean

    fun isAudioReady(): Boolean

    fun createVideoDecoder(
        synchronizer: Synchronizer,
        callbacks: PlayerCallbacks,
        surface: Surface,
    ): VideoDecoder

    fun createAudioDecoder(
        synchronizer: Synchronizer,
        callbacks: PlayerCallbacks,
        minBufferMillis: Int,
        decreaseLatency: Boolean
    ): AudioDecoder

}
