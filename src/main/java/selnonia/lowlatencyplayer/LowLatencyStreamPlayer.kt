/*
 * Plays a stream URL by running a MediaCodecFeeder on its own thread and passing the feeder's
 * events back to the caller through a CallbackForwarder that can be switched off. play must come
 * first: pause, resume and seek dereference the feeder with !!, and setSurface checks it with
 * require, so each throws if nothing is playing. stop disables the current forwarder, interrupts
 * the feeder thread, drops both references and reports onPlaybackStop itself. The volume is kept
 * on the player so it can be pushed to a feeder that starts later.
 */
package selnonia.lowlatencyplayer

import android.view.Surface
import selnonia.MessageLevel
import selnonia.PlayerCallbacks
import selnonia.PlayerInterface
import selnonia.StopException
import selnonia.StreamType

class LowLatencyStreamPlayer(private val callbacks: PlayerCallbacks,
                             private val minBufferMillis: Int,
                             private val decreaseLatency: Boolean) : PlayerInterface {
    private var feeder: MediaCodecFeeder? = null
    private var feederThread: Thread? = null
    private var forwarder: CallbackForwarder? = null
    private var streamType: Int = StreamType.Unknown
    @Volatile
    private var volume: Float = 1.0f

    companion object {
        /**
         * Passes every event on to the player's callbacks unless enabled has been cleared by stop,
         * so events arriving later from an interrupted feeder thread are dropped.
         */
        class CallbackForwarder(private val player: LowLatencyStreamPlayer) : PlayerCallbacks {
            var enabled = true

            override fun onColorRangeChange(colorRange: Int, colorPrimaries: Int) {
                if (!enabled) {
                    return
                }
                player.callbacks.onColorRangeChange(colorRange, colorPrimaries)
            }

            override fun onDurationChanged(duration: Long) {
                if (!enabled) {
                    return
                }
                player.callbacks.onDurationChanged(duration)
            }

            override fun onFrameRateChange(frameRate: Int) {
                if (!enabled) {
                    return
                }
                player.callbacks.onFrameRateChange(frameRate)
            }

            override fun onLatencyChange(latency: Int) {
                if (!enabled) {
                    return
                }
                // Latency is passed on only while the recorded stream type is Live. For any other
                // type it is dropped.
                if (player.streamType == StreamType.Live) {
                    player.callbacks.onLatencyChange(latency)
                }
            }

            override fun onMessage(level: String, code: Int, message: String) {
                if (!enabled) {
                    return
                }
                // An error stops the player before the message is forwarded, so the caller gets
                // onPlaybackStop first and then the error message; the message still gets through
                // because the enabled check has already passed.
                if (MessageLevel.isError(level)) {
                    player.stop()
                }
                player.callbacks.onMessage(level, code, message)
            }

            override fun onPlaybackStart() {
                if (!enabled) {
                    return
                }
                player.callbacks.onPlaybackStart()
            }

            override fun onPlaybackStop() {
                if (!enabled) {
                    return
                }
                player.callbacks.onPlaybackStop()
            }

            override fun onPositionChanged(position: Long) {
                if (!enabled) {
                    return
                }
                player.callbacks.onPositionChanged(position)
            }

            override fun onStreamInfo(width: Int, height: Int, sampleRate: Int, channels: Int) {
                if (!enabled) {
                    return
                }
                player.callbacks.onStreamInfo(width, height, sampleRate, channels)
            }

            override fun onStreamType(streamType: Int) {
                // The type is recorded even while disabled, so the Live check in onLatencyChange
                // always uses the most recent type the feeder reported.
                player.streamType = streamType
                if (!enabled) {
                    return
                }
                player.callbacks.onStreamType(streamType)
            }
        }
    }

    override fun pause() {
        feeder!!.pause()
    }

    @Throws(StopException::class)
    override fun play(url: String) {
        // A second play without stop only warns with code 3 and leaves the current playback
        // running.
        if (feeder != null) {
            callbacks.onMessage("W", 3, "Playing has not been stopped.")
            return
        }

        // Each play gets a fresh forwarder, so a forwarder disabled by an earlier stop stays off
        // for the old feeder while the new one reports normally.
        forwarder = CallbackForwarder(this@LowLatencyStreamPlayer)
        feeder = MediaCodecFeeder(url, minBufferMillis, decreaseLatency, forwarder!!)

        feederThread = Thread(feeder)
        feederThread!!.start()
    }

    override fun resume() {
        feeder!!.resume()
    }

    @Throws(InterruptedException::class)
    override fun seek(position: Long) {
        feeder!!.seek(position)
    }

    override fun setSurface(surface: Surface) {
        // Throws IllegalArgumentException when called before play.
        require(feeder != null)
        feeder!!.setSurface(surface)
        // Applies the stored volume, so a setVolume made before the surface was set still takes
        // effect.
        feeder!!.setVolume(volume)
    }

    override fun stop() {
        // Not playing means nothing to do, so a stop triggered by an error followed by a stop from
        // the caller reports onPlaybackStop only once.
        if (feeder == null) {
            return
        }
        if (forwarder != null) {
            forwarder!!.enabled = false
        }
        forwarder = null
        if (feederThread != null) {
            // Only interrupts and does not wait for the thread to end; the disabled forwarder
            // keeps its remaining events away from the caller.
            feederThread!!.interrupt()
        }
        feederThread = null
        feeder = null
        callbacks.onPlaybackStop()
    }

    /**
     * The value is stored even with no feeder and is applied again in setSurface.
     */
    override fun setVolume(value: Float) {
        volume = value
        if (feeder != null) {
            feeder!!.setVolume(volume)
        }
    }
}
