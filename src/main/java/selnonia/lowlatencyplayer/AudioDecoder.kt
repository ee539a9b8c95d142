/*
 * Decodes an audio track with MediaCodec, plays the PCM output through an AudioTrack and keeps a
 * Synchronizer told of position and written frames. The track is rebuilt from the codec's output
 * format after configuration and on each format change. dequeueOutput is called repeatedly and
 * does the periodic work: reporting latency changes and, once playback has started, passing the
 * track timestamp to the synchronizer. The first output buffer initializes the synchronizer and
 * fires onPlaybackStart. With decreaseLatency on, a buffer can be dropped and counted as offset
 * samples instead of played.
 */
package selnonia.lowlatencyplayer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.SparseIntArray
import selnonia.PlayerCallbacks
import selnonia.StopException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class AudioDecoder(
        mediaFormat: MediaFormat,
        sampleQueue: SampleQueue,
        synchronizer: Synchronizer,
        callbacks: PlayerCallbacks,
        private val minBufferMillis: Int,
        private val videoSampleQueue: SampleQueue,
        private val decreaseLatency: Boolean
) : MediaDecoder(
    mediaFormat,
    sampleQueue,
    synchronizer,
    callbacks
) {
    companion object {
        /**
         * Each interval throttles one periodic task in dequeueOutput to at most once per 250 ms.
         */
        private val offsetIntervalNanos = TimeUnit.MILLISECONDS.toNanos(250)
        private val latencyIntervalNanos = TimeUnit.MILLISECONDS.toNanos(250)
        private val timestampIntervalNanos = TimeUnit.MILLISECONDS.toNanos(250)
        /**
         * Maps a channel count of 1 to 8 to an output mask; startAudioTrack stops with code 4 for
         * any other count.
         */
        private val channelMasks = SparseIntArray().apply {
            append(1, AudioFormat.CHANNEL_OUT_MONO)
            append(2, AudioFormat.CHANNEL_OUT_STEREO)
            append(3, AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER)
            append(4,
                AudioFormat.CHANNEL_OUT_QUAD)
            append(5,
                AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER)
            append(6,
                AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY)
            append(7,
                AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY or AudioFormat.CHANNEL_OUT_BACK_CENTER)
            append(8,
                AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER or
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY or
                        AudioFormat.CHANNEL_OUT_SIDE_LEFT or AudioFormat.CHANNEL_OUT_SIDE_RIGHT)
        }
    }

    /**
     * Taken from the input format and used for skip and drop arithmetic; startAudioTrack reads its
     * own values from the output format.
     */
    private val channelCount: Int = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    private val sampleRate: Int = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

    private var latencyMs = 0
    private var lastLatencyCheckNanos = 0L
    /**
     * Stays true until the first output buffer arrives; no timestamps are read before then.
     */
    private var startPending = true
    private val timestamp = AudioTimestamp()
    private var lastTimestampNanos = -1L
    private var audioTrack: AudioTrack? = null
    private var lastOffsetNanos = 0L
    /**
     * Stored so that a rebuilt track gets the last volume set.
     */
    @Volatile
    private var volume: Float = 1f

    /**
     * Releases any previous track first, pausing and flushing it if it was initialized, so only
     * one track is live after a format change.
     */
    private fun startAudioTrack() {
        if (audioTrack != null) {
            if (audioTrack!!.state != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack!!.pause()
                audioTrack!!.flush()
            }

            audioTrack!!.release()
        }

        val outputFormat: MediaFormat = mediaCodec!!.outputFormat
        val channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val channelMask = channelMasks.get(channelCount, -1)
        if (channelMask == -1) {
            throw StopException(4, "Unknown channel mask, channels=$channelCount")
        }
        val sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Falls back to 16-bit PCM when the codec reports no encoding.
        val encoding =
            if (outputFormat.containsKey("pcm-encoding"))
                outputFormat.getInteger("pcm-encoding")
            else AudioFormat.ENCODING_PCM_16BIT

        val attributes =
            AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(sampleRate)
            .setChannelMask(channelMask)
            .build()

        audioTrack =
            AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(format)
            .build()

        setVolume(volume)

        audioTrack!!.play()
    }

    override fun configureMediaCodec() {
        mediaCodec!!.configure(mediaFormat, null, null, 0)
        startAudioTrack()
    }

    /**
     * Converts skipped time into interleaved samples; 100000 µs of stereo at 48000 Hz gives
     * 100000*2*48000/1000000 = 9600.
     */
    override fun handleSkippedPackages(skippedUs: Long) {
        val samples = (skippedUs * channelCount * sampleRate) / 1000000
        synchronizer.addOffsetSamples(samples)
    }

    override fun close() {
        if (audioTrack != null) {
            if (audioTrack!!.state != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack!!.pause()
                audioTrack!!.flush()
            }

            audioTrack!!.release()
        }
        super.close()
    }

    override fun dequeueOutput() {
        val currentTimeNanos = System.nanoTime()
        // Latency is reported only when its value in whole milliseconds changes.
        if (currentTimeNanos > lastLatencyCheckNanos + latencyIntervalNanos) {
            lastLatencyCheckNanos = currentTimeNanos
            val latencyUs = synchronizer.getLatencyUs()
            val latencyMillis = TimeUnit.MICROSECONDS.toMillis(latencyUs).toInt()
            if (latencyMillis != latencyMs) {
                latencyMs = latencyMillis
                callbacks.onLatencyChange(latencyMs)
            }
        }

        if (!startPending) {
            val timestampCheckNanos = System.nanoTime()
            // lastTimestampNanos moves only when getTimestamp succeeds, so a failed read is
            // retried on the next call.
            if (lastTimestampNanos <= 0 || timestampCheckNanos - lastTimestampNanos >= timestampIntervalNanos) {
                if (audioTrack!!.getTimestamp(timestamp)) {
                    lastTimestampNanos = timestampCheckNanos
                    synchronizer.setCurrentPlaybackPosition(timestamp)
                }
            }
        }

        // Negative results are status codes; only a format change needs action, and it rebuilds
        // the track.
        val index: Int = mediaCodec!!.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_BUFFER_TIMEOUT)
        if (index < 0) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startAudioTrack()
            }
            return
        }

        val byteBuffer = mediaCodec!!.getOutputBuffer(index) ?: throw StopException(3, "Cannot get output buffer.")

        // The first buffer's presentation time anchors the synchronizer.
        if (startPending) {
            synchronizer.init(bufferInfo.presentationTimeUs, sampleRate, channelCount)
            callbacks.onPlaybackStart()
            startPending = false
        }

        checkLostPackages(bufferInfo.presentationTimeUs)

        var process = true
        if (decreaseLatency && currentTimeNanos > lastOffsetNanos + offsetIntervalNanos) {
            val audioSamplesLatency = sampleQueue.bufferMs
            if (audioSamplesLatency > minBufferMillis && videoSampleQueue.bufferMs > minBufferMillis) {
                // The interval restarts whenever both queues are above the limit, even if this
                // buffer is then played.
                lastOffsetNanos = currentTimeNanos

                // 16 bit PCM, one sample is 2 bytes
                val samples = (byteBuffer.remaining() / 2).toLong()

                // duration of this buffer in ms
                val audioSamplesPerChannelDuration = (1000L * samples / channelCount / sampleRate)

                // Example: a 4096-byte stereo buffer at 48 kHz holds 2048 samples lasting
                // 1000*2048/2/48000 = 21 ms. With 200 ms queued and minBufferMillis 150, 200-21 =
                // 179 > 150, so the buffer is dropped.
                val latency = (audioSamplesLatency - audioSamplesPerChannelDuration)
                if (latency > minBufferMillis) {
                    process = false
                    // Dropped samples go to the synchronizer's offset instead of being written.
                    synchronizer.addOffsetSamples(samples)
                }
            }
        }

        if (process) {
            val remaining = byteBuffer.remaining()
            // 16 bit audio, one frame is 2 bytes per channel
            synchronizer.sentAudioFrames(remaining / (2 * channelCount))
            // WRITE_BLOCKING waits until the whole buffer is queued, which paces this loop to
            // playback. A negative result stops playback with code 3.
            val writeCode: Int = audioTrack!!.write(byteBuffer, remaining, AudioTrack.WRITE_BLOCKING)
            if (writeCode < 0) {
                throw StopException(3, "Error writing to AudioSource, code=$writeCode")
            }
        }

        // The buffer goes back to the codec whether it was played or dropped.
        mediaCodec!!.releaseOutputBuffer(index, false)
    }

    /**
     * Does nothing before a track exists.
     */
    override fun pause() {
        audioTrack?.pause()
    }

    override fun resume() {
        audioTrack?.play()
    }

    fun setVolume(value: Float) {
        volume = value
        audioTrack?.setVolume(volume)
    }
}
