/*
 * Drives one playback session on the thread that calls run: it opens the data provider, reads
 * until audio and video are ready and a surface is set, builds both decoders, then reads until the
 * two sample queues overlap by more than minBufferMillis. runDecoders then decodes video on its
 * own thread and starts audio only once video reaches the first audio timestamp, while the feeder
 * thread keeps reading and forwards pause state. pause, resume, seek and setVolume arrive from
 * other threads through volatile fields. Errors other than an interrupt are reported through
 * callbacks, and run's finally closes the decoders and provider.
 */
package selnonia.lowlatencyplayer

import android.view.Surface
import androidx.media3.common.util.Log
import selnonia.ExceptionDescription
import selnonia.Factory
import selnonia.GLHelper
import selnonia.MessageLevel
import selnonia.PlayerCallbacks
import selnonia.StopException
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

internal class MediaCodecFeeder(
    private val url: String,
    private val minBufferMillis: Int,
    private val decreaseLatency: Boolean,
    private val callbacks: PlayerCallbacks
) : Runnable {
    private val synchronizer = Synchronizer()
    private var audioDecoder: AudioDecoder? = null
    private var videoDecoder: VideoDecoder? = null
    /**
     * Written by pause and resume from any thread; runDecoders checks it on each loop turn and
     * passes changes on.
     */
    @Volatile
    private var paused = false
    @Volatile
    private var finished = false
    @Volatile
    private var seeking = false
    /**
     * createDecoders waits until this is non-null; run clears it afterwards only if it is still
     * valid.
     */
    private var surface: Surface? = null

    /**
     * Kept so a volume set before the audio decoder exists is applied when createDecoders builds
     * it.
     */
    @Volatile
    private var volume = 1f

    fun setVolume(volume: Float) {
        this.volume = volume
        audioDecoder?.setVolume(volume)
    }

    /**
     * read() is called only on the thread running run; seek is the one provider call made from
     * other threads.
     */
    private val dataProvider = Factory.createDataProvider(url, callbacks)

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /**
     * While the provider seek runs on the caller's thread, runDecoders sleeps instead of reading; the
     * provider's seek first waits for a read that is already under way.
     */
    fun seek(position: Long) {
        seeking = true
        dataProvider.seek(position)
        seeking = false
    }

    fun setSurface(surface: Surface) {
        require(this.surface == null) { "The surface has already been set." }
        this.surface = surface
    }

    override fun run() {
        try {
            // finished is never reset, so a second run fails here.
            require(!finished)

            dataProvider.open(url)

            // Both helpers return false only when the thread is interrupted first; run then just
            // cleans up.
            if (!createDecoders()) return
            if (!waitForCommonBuffer()) return
            runDecoders()
        } catch (_: InterruptedException) {
        } catch (e: StopException) {
            callbacks.onMessage(MessageLevel.ERROR, e.code, ExceptionDescription.get(e))
        } catch (e: Throwable) {
            val rtmpClientRtmpIOException = "net.butterflytv.rtmp_client.RtmpClient\$RtmpIOException"
            // A Throwable with no message prints as its class name, so only that exception with no
            // message becomes Stream not found.
            val message = if (e.toString() == rtmpClientRtmpIOException) "Stream not found"
            else ExceptionDescription.get(e)
            callbacks.onMessage(MessageLevel.ERROR, 2, message)
        } finally {
            finished = true
            audioDecoder?.close()
            videoDecoder?.close()
            dataProvider.close()
            surface?.let { s ->
                if (s.isValid) {
                    GLHelper.clearSurface(s)
                    surface = null
                }
            }
        }
    }

    private fun waitForCommonBuffer(): Boolean {
        val audioSamplesQueue = dataProvider.getAudioSamplesQueue()
        val videoSamplesQueue = dataProvider.getVideoSamplesQueue()
        while (!Thread.currentThread().isInterrupted) {
            // Audio may equal the minimum, video must exceed it.
            if (audioSamplesQueue.bufferMs >= minBufferMillis && videoSamplesQueue.bufferMs > minBufferMillis) {
                // Overlap runs from the later start to the earlier end: audio from 1_000_000 us
                // holding 600_000 us and video from 1_100_000 us holding 700_000 us give 1_100_000
                // to 1_600_000, a common 500 ms, enough when minBufferMillis is 400.
                val start = max(audioSamplesQueue.firstPtsUs, videoSamplesQueue.firstPtsUs)
                val end = min(audioSamplesQueue.firstPtsUs + audioSamplesQueue.bufferUs, videoSamplesQueue.firstPtsUs + videoSamplesQueue.bufferUs)
                val commonBufferMillis = TimeUnit.MICROSECONDS.toMillis(end - start)
                if (commonBufferMillis > minBufferMillis) {
                    Log.d("MediaCodecFeeder", "----------------------- Common buffer: $commonBufferMillis ms, audio: ${audioSamplesQueue.bufferMs} ms, video: ${videoSamplesQueue.bufferMs} ms")
                    return true
                }
            }
            // Not enough overlap yet, so one more read fills the queues and the check repeats.
            dataProvider.read()
        }
        return false
    }

    private fun createDecoders(): Boolean {
        while (!Thread.currentThread().isInterrupted) {
            // Readiness is polled between reads; the surface may be set from another thread
            // meanwhile.
            if (dataProvider.isAudioReady() && dataProvider.isVideoReady() && surface != null) {
                audioDecoder = dataProvider.createAudioDecoder(synchronizer, callbacks, minBufferMillis, decreaseLatency)
                audioDecoder?.setVolume(volume)
                videoDecoder = dataProvider.createVideoDecoder(synchronizer, callbacks, surface!!)
                return true
            }
            dataProvider.read()
        }
        return false
    }

    /**
     * Ends quietly on EOFException or once the feeder thread is interrupted; IOException leaves as
     * StopException code 1, other failures as code 4.
     */
    private fun runDecoders() {
        // The tasks and decoders start unpaused, so a pause made while buffering is pushed below.
        var localPaused = false
        val audioTask = DecodeTask(audioDecoder!!)
        // Only video gets a start PTS, the first audio timestamp, which it must reach before
        // reachedStart turns true.
        val videoTask = DecodeTask(videoDecoder!!, dataProvider.getAudioSamplesQueue().firstPtsUs)
        val audioThread = Thread(audioTask)
        val videoThread = Thread(videoTask)
        try {
            videoThread.start()

            while (!Thread.currentThread().isInterrupted) {
                if (localPaused != paused) {
                    audioTask.paused = paused
                    videoTask.paused = paused
                    audioDecoder!!.isPaused = paused
                    videoDecoder!!.isPaused = paused
                    localPaused = paused
                }

                // While paused or seeking the provider is not read, so the queues stop filling.
                if (paused || seeking) Thread.sleep(10)
                else {
                    dataProvider.read()

                    // Decode-thread errors are rethrown here, ending the loop through the finally
                    // that stops both threads.
                    audioTask.error?.let { throw it }
                    videoTask.error?.let { throw it }

                    // Audio starts once the video has caught up with the first audio sample
                    if (videoTask.reachedStart && audioThread.state == Thread.State.NEW) {
                        // The NEW state check lets this start run only once.
                        audioThread.start()
                    }
                }
            }
        } catch (_: EOFException) {
        } catch (e: InterruptedException) {
            throw e
        } catch (e: StopException) {
            throw e
        } catch (e: IOException) {
            throw StopException(1, ExceptionDescription.get(e), e)
        } catch (e: Throwable) {
            throw StopException(4, ExceptionDescription.get(e), e)
        } finally {
            // Both threads are interrupted before either join, so neither join waits on a running
            // loop. The feeder's own interrupt (a stop) is cleared first, or the joins would throw
            // at once and the decoders be closed while their threads still use them.
            audioThread.interrupt()
            videoThread.interrupt()
            Thread.interrupted()
            audioThread.join()
            videoThread.join()
        }
    }

    companion object {
        /**
         * Loops process() until interrupted, sleeping 10 ms while paused, and stores any failure
         * in error instead of throwing it. A non-null startPtsUs makes it cast the decoder to
         * VideoDecoder; with another decoder type that cast fails and is stored as code 4.
         */
        class DecodeTask(private val mediaDecoder: MediaDecoder, startPtsUs: Long? = null) : Runnable {
            /**
             * Once true it stays true, since the skip check then stops running.
             */
            val reachedStart get() = _reachedStart
            @Volatile
            private var _reachedStart = false
            private val startPtsUs = startPtsUs

            @Volatile
            var paused: Boolean = false

            @Volatile
            var error: StopException? = null

            override fun run() {
                try {
                    error = null

                    while (!Thread.currentThread().isInterrupted) {
                        if (paused) Thread.sleep(10)
                        else {
                            mediaDecoder.process()
                            // Video frames are skipped until the start timestamp is reached
                            if (!_reachedStart && startPtsUs != null) {
                                // A null result leaves reachedStart unchanged for the next turn;
                                // with start 2_000_000 us, a frame at 1_966_667 us keeps it false
                                // and one at 2_000_000 us sets it.
                                val ptsUs = (mediaDecoder as VideoDecoder).skipVideoFrame()
                                if (ptsUs != null) {
                                    _reachedStart = ptsUs >= startPtsUs
                                }
                            }
                        }
                    }
                } catch (e: StopException) {
                    // Stored, not thrown, so the feeder thread rethrows it on its next read turn.
                    error = e
                } catch (_: InterruptedException) {
                } catch (e: Throwable) {
                    error = StopException(4, "Unexpected error: ${ExceptionDescription.get(e)}", e)
                }
            }
        }
    }
}
