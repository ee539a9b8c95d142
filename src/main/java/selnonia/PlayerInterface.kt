/*
 * Playback controls: start a URL, pause, resume, stop, seek, set the output surface and volume.
 */
package selnonia

import android.view.Surface

interface PlayerInterface {
    @Throws(StopException::class)
    fun play(url: String)
    fun pause()
    fun resume()
    fun stop()
    @Throws(InterruptedException::class)
    fun seek(position: Long)

    fun setSurface(surface: Surface)
    fun setVolume(value: Float)
}
