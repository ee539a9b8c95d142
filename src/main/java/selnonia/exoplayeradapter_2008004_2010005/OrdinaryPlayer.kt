/*
 * Wraps a SimpleExoPlayer for plain playback of an RTMP stream or a file, and reports progress
 * through PlayerCallbacks. play builds the player and prepares the source, but playback only
 * begins when setSurface attaches a surface and sets playWhenReady. The analytics listener drives
 * the rest. On the first READY it reports the video size, audio format, colour range and frame
 * rate; during later buffering it counts latency on the main-thread handler; and errors, lost
 * loading or a finished file all end in stop. stop releases the player, clears the surface and
 * resets the per-play state, so play can be called again.
 */
package selnonia.exoplayeradapter_2008004_2010005

import android.content.Context
import android.media.MediaCodec
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import selnonia.GLHelper
import selnonia.PlayerCallbacks
import selnonia.PlayerInterface
import selnonia.exoplayeradapter_2008004_2010005.flv.FlvExtractor
import selnonia.lowlatencyplayer.ColorRangeExtractor

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer
import com.google.android.exoplayer2.video.VideoListener

import java.lang.reflect.Field

class OrdinaryPlayer(private val callbacks: PlayerCallbacks, private val context: Context): PlayerInterface {
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * True for the whole of stop, so a loading change seen while stop runs is not reported as a
     * failure.
     */
    @Volatile private var stopping = false
    /**
     * Set once a surface is attached. Later surfaces are ignored, and lost loading only counts as
     * a failure after this is set.
     */
    @Volatile private var drawing = false
    /**
     * Makes stream info, colour range and frame rate go out once per play. It also keeps latency
     * counting off until they have gone out.
     */
    @Volatile private var streamInfoSent = false
    /**
     * Set by createMediaSource; a file may end and stop loading without that being an error.
     */
    @Volatile private var isFile = false

    @Volatile private var latency = 0
    private var videoSurface: Surface? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept so that a value set before play is applied to the player that play creates.
     */
    @Volatile private var volume = 1f

    /**
     * While buffering, adds 250 ms every 250 ms: two seconds of buffering gives eight ticks and
     * +2000. The total builds up across buffering periods, and stop() resets it.
     */
    private val latencyRunnable = object : Runnable {
        override fun run() {
            // After stop the tick chain ends here, because exoPlayer is then null.
            if (exoPlayer == null) {
                return
            }

            latency += 250
            callbacks.onLatencyChange(latency)
            handler.postDelayed(this, 250)
        }
    }

    private val analyticsListener = object: AnalyticsListener {
        override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime?, playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(eventTime, playWhenReady, playbackState)

            // READY drops all pending ticks. BUFFERING after the first READY schedules a tick 250
            // ms later, and that tick keeps rescheduling itself.
            if (exoPlayer != null && streamInfoSent) {
                if (playbackState == Player.STATE_READY) {
                    handler.removeCallbacksAndMessages(null)
                }
                else if (playbackState == Player.STATE_BUFFERING) {
                    handler.postDelayed(latencyRunnable, 250)
                }
            }

            // Only a file stops at its end.
            if (exoPlayer != null && isFile && playbackState == Player.STATE_ENDED) {
                stop()
                return
            }

            if (playbackState == Player.STATE_READY && exoPlayer != null) {
                // Both tracks are required; a stream missing either one is stopped and reported, as
                // a throw here would reach no handler on the main thread.
                val videoFormat = exoPlayer!!.videoFormat ?: run { stop(); callbacks.onMessage("E", 3, "Video track not found"); return }
                val audioFormat = exoPlayer!!.audioFormat ?: run { stop(); callbacks.onMessage("E", 3, "Audio track not found"); return }

                if (!streamInfoSent) {
                    streamInfoSent = true
                    callbacks.onStreamInfo(videoFormat.width, videoFormat.height, audioFormat.channelCount, audioFormat.sampleRate)

                    //Get color range
                    val colorParams: ColorRangeExtractor.ColorParams = run {
                        try {
                            val player = exoPlayer!!
                            val playerClass: Class<in SimpleExoPlayer> = player.javaClass
                            val f: Field = playerClass.getDeclaredField("renderers")
                            f.isAccessible = true
                            val renderers: Array<*> = f.get(exoPlayer) as Array<*>
                            for (renderer in renderers) {
                                when (renderer) {
                                    is MediaCodecVideoRenderer -> {
                                        // codec is declared on the MediaCodecRenderer superclass,
                                        // and getDeclaredField does not search superclasses, so
                                        // the lookup is done on that class.
                                        val rendererClass = MediaCodecRenderer::class.java
                                        val codecField = rendererClass.getDeclaredField("codec")
                                        codecField.isAccessible = true
                                        val codec: MediaCodec = codecField.get(renderer) as MediaCodec
                                        return@run ColorRangeExtractor.getColorRange(codec.outputFormat)
                                    }
                                }
                            }
                        }
                        catch (ex: NoSuchFieldException) {
                            ex.printStackTrace()
                        }
                        catch (ex: IllegalAccessException) {
                            ex.printStackTrace()
                        }

                        stop()
                        callbacks.onMessage("E", 4, "Cannot obtain color information")

                        return@run ColorRangeExtractor.ColorParams()
                    }

                    callbacks.onColorRangeChange(colorParams.colorRange, colorParams.colorSpace)
                    // The float rate is truncated, so 29.97 gives 29.
                    callbacks.onFrameRateChange(videoFormat.frameRate.toInt())
                }
            }
        }

        override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime?, isLoading: Boolean) {
            super.onLoadingChanged(eventTime, isLoading)

            // For a live stream, loading that stops after drawing began and outside stop means the
            // stream has ended; this is reported with code 1.
            if (!isFile && !isLoading && this@OrdinaryPlayer.drawing && !this@OrdinaryPlayer.stopping) {
                Log.e(TAG, "Loading has been stopped")
                this@OrdinaryPlayer.stop()
                callbacks.onMessage("E", 1, "Loading of the stream has been stopped")
            }
        }

        override fun onPlayerError(eventTime: AnalyticsListener.EventTime?, error: ExoPlaybackException?) {
            super.onPlayerError(eventTime, error)

            var message = error?.message ?: "Unknown error"
            // When the RTMP client's exception name arrives as the message, it is shown as a plain
            // network error.
            if (message == "net.butterflytv.rtmp_client.RtmpClient\$RtmpIOException") {
                message = "Network error"
            }

            Log.e(TAG, message)
            this@OrdinaryPlayer.stop()
            callbacks.onMessage("E", 3, message)
        }
    }

    private val videoListener = object: VideoListener {
        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            callbacks.onPlaybackStart()
        }
    }

    private fun createMediaSource(url: String): MediaSource {
        val uri = Uri.parse(url)
        val mediaSource: MediaSource

        if (url.startsWith("rtmp://", true)) {
            isFile = false
            val rtmpDataSourceFactory = RtmpDataSourceFactory()
            mediaSource = ExtractorMediaSource.Factory(rtmpDataSourceFactory).setExtractorsFactory(FlvExtractor.FACTORY).createMediaSource(uri)
        }
        else {
            isFile = true
            val dataSourceFactory = DefaultDataSourceFactory(context, "player")
            mediaSource = ExtractorMediaSource(uri, dataSourceFactory, DefaultExtractorsFactory(), null, null)
        }

        return mediaSource
    }

    override fun play(url: String) {
        // A second play while a player exists is ignored; call stop first.
        if (exoPlayer != null) return

        // Playback starts once 2000 ms are buffered, and again after a rebuffer, and the buffer is
        // kept between 2 and 10 seconds.
        val minBufferMs = 2000
        val maxBufferMs = 10000
        val bufferForPlaybackMs = 2000
        val bufferForPlaybackAfterRebufferMs = 2000

        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs).createDefaultLoadControl()
        val trackSelector = DefaultTrackSelector()
        val renderersFactory = DefaultRenderersFactory(context)
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector, loadControl)
        exoPlayer!!.addAnalyticsListener(analyticsListener)
        exoPlayer!!.addVideoListener(videoListener)
        exoPlayer!!.volume = volume

        val mediaSource = createMediaSource(url)
        exoPlayer!!.prepare(mediaSource)
    }

    override fun setSurface(surface: Surface) {
        // Ignored before play and once a surface is attached. Attaching the surface is what starts
        // playback.
        if (exoPlayer == null || drawing) return

        videoSurface = surface
        drawing = true
        exoPlayer?.setVideoSurface(surface)
        exoPlayer?.playWhenReady = true
    }

    override fun setVolume(value: Float) {
        volume = value
        exoPlayer?.volume = volume
    }

    override fun stop() {
        if (exoPlayer == null) return
        // stopping stays true until onPlaybackStop has been called, so the loading check does not
        // treat this shutdown as lost loading.
        stopping = true
        exoPlayer!!.stop()
        exoPlayer!!.clearVideoSurface()
        exoPlayer!!.release()
        exoPlayer = null
        drawing = false
        streamInfoSent = false
        latency = 0

        if (videoSurface != null) {
            // The surface is cleared only after the player has been released and has let go of it.
            GLHelper.clearSurface(videoSurface!!)
            videoSurface = null
        }

        callbacks.onPlaybackStop()
        stopping = false
    }

    companion object {
        private const val TAG = "OrdinaryPlayer"
    }
}
