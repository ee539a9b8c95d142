/*
 * Maps the audio output position, given as an AudioTimestamp frame position plus monotonic time,
 * onto System.nanoTime so video frames can be timed against audio and audio latency can be
 * measured. setCurrentPlaybackPosition moves this anchor, sentAudioFrames counts written frames
 * for stall detection, and addOffsetSamples accounts for extra audio samples. The sample
 * conversions divide by channels and sampleRate, which start at 0, so init has to run first.
 * Writers take the write lock, while readers take the read lock or read the volatile fields
 * directly.
 */
package selnonia.lowlatencyplayer

import android.media.AudioTimestamp

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class Synchronizer {

    /**
     * PTS of the first sample; subtracting it makes presentation times count from the start of the
     * stream.
     */
    @Volatile
    var startPtsUs: Long = 0L

    @Volatile
    private var audioPositionUs: Long = 0

    /**
     * Holds the samples from addOffsetSamples that were not absorbed as latency correction; they
     * shift video timing but not the latency figure.
     */
    @Volatile
    var sampleOffset: Long = 0

    /**
     * Samples already credited against measured latency; getLatencyUs subtracts them so the same
     * delay is not counted twice.
     */
    @Volatile
    private var offsetCorrection: Long = 0

    /**
     * Monotonic time in µs at which the track had played every frame sent; 0 means no stall. Time
     * elapsed since then counts as latency.
     */
    @Volatile
    private var stallStartUs: Long = 0

    @Volatile
    private var stallFramePosition: Long = 0

    @Volatile
    private var sentFrames: Long = 0

    @Volatile
    private var sampleRate: Int = 0

    @Volatile
    private var channels: Int = 0


    private val lock = ReentrantReadWriteLock()

    @Volatile
    private var audioNanoTime: Long = -1

    /**
     * Clock time in µs at which frame 0 would have played, fixed from the first timestamp with a
     * positive position; -1 until then.
     */
    @Volatile
    private var baseTimeUs: Long = -1

    /**
     * Splits offsetSamples: up to the current latency, converted to samples, goes to
     * offsetCorrection and the rest to sampleOffset. With 2 channels at 48 kHz and 50 000 µs of
     * latency the cap is 4 800 samples, so an offset of 9 600 adds 4 800 to each.
     */
    fun addOffsetSamples(offsetSamples: Long) {
        lock.writeLock().withLock {
            val stallStart = stallStartUs
            val stallDurationUs =
                if (stallStart > 0) TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - stallStart else 0
            val latencyUs =
                (TimeUnit.NANOSECONDS.toMicros(audioNanoTime) - baseTimeUs - audioPositionUs)
            val correctedUs =
                latencyUs - 1_000_000L / channels * offsetCorrection / sampleRate + stallDurationUs

            val correctionSamples = if (correctedUs > 0) minOf(offsetSamples, correctedUs * channels * sampleRate / 1_000_000L)
            else 0
            offsetCorrection += correctionSamples
            sampleOffset += offsetSamples - correctionSamples
        }
    }

    fun getLatencyUs(): Long {
        // Without an anchor there is no latency, and this early return keeps the -1 start values
        // out of the arithmetic.
        if (baseTimeUs < 0) return 0
        lock.readLock().withLock {
            val stallStart = stallStartUs
            val stallDurationUs =
                if (stallStart > 0) TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - stallStart else 0
            val latencyUs =
                (TimeUnit.NANOSECONDS.toMicros(audioNanoTime) - baseTimeUs - audioPositionUs)
            val correctedUs =
                latencyUs - 1_000_000L / channels * offsetCorrection / sampleRate + stallDurationUs
            // A negative result, meaning audio runs ahead of the anchor, is reported as 0.
            return if (correctedUs >= 0) correctedUs else 0L
        }
    }

    fun setCurrentPlaybackPosition(audioTimestamp: AudioTimestamp) {
        val nanoTime = audioTimestamp.nanoTime

        lock.readLock().withLock {
            // The same timestamp as before skips the write lock and the stall logic.
            if (nanoTime == audioNanoTime) return
        }

        lock.writeLock().withLock {
            audioNanoTime = nanoTime
            // For example, 96 000 frames at 48 kHz gives 2 000 000 µs.
            audioPositionUs = 1_000_000L * audioTimestamp.framePosition / sampleRate
            if (baseTimeUs < 0 && audioPositionUs > 0)
                baseTimeUs = TimeUnit.NANOSECONDS.toMicros(audioNanoTime) - audioPositionUs
            // A stall ends once more frames have been sent since it began. It starts when the
            // track has played exactly every frame sent.
            if (stallStartUs > 0 && stallFramePosition != sentFrames) {
                stallStartUs = 0
                stallFramePosition = 0
            } else if (sentFrames == audioTimestamp.framePosition && stallStartUs == 0L) {
                stallStartUs = TimeUnit.NANOSECONDS.toMicros(System.nanoTime())
                stallFramePosition = sentFrames
            }
        }
    }

    internal fun videoFramePtsNs(ptsUs: Long): Long {
        lock.readLock().withLock {
            // Target presentation time on the nanoTime clock: the anchor time plus the frame's
            // offset from stream start, minus the audio position and all offset samples in µs.
            val desiredUs = ptsUs - startPtsUs - audioPositionUs +
                    TimeUnit.NANOSECONDS.toMicros(audioNanoTime) -
                    1_000_000L / channels * (offsetCorrection + sampleOffset) / sampleRate
            return TimeUnit.MICROSECONDS.toNanos(desiredUs)
        }
    }

    /**
     * Returns how many µs remain before ptsUs is due, negative when the frame is late. It sleeps
     * that long, truncated to ms, only when the wait is at most one second; longer waits return at
     * once.
     */
    fun waitForPts(ptsUs: Long): Long {
        var desiredUs: Long
        lock.readLock().withLock {
            desiredUs = ptsUs - startPtsUs - audioPositionUs +
                    TimeUnit.NANOSECONDS.toMicros(audioNanoTime) -
                    1_000_000L / channels * (offsetCorrection + sampleOffset) / sampleRate -
                    TimeUnit.NANOSECONDS.toMicros(System.nanoTime())
        }
        if (desiredUs <= 0) return desiredUs
        val desiredMs = TimeUnit.MICROSECONDS.toMillis(desiredUs)
        if (desiredMs <= 1_000) Thread.sleep(desiredMs)
        return desiredUs
    }

    /**
     * Reads the volatile position without the lock. It turns true after the first timestamp with a
     * nonzero frame position.
     */
    fun hasAudioStarted(): Boolean = audioPositionUs > 0


    /**
     * Takes no lock; call it before timestamps arrive, since the conversions divide by sampleRate
     * and channels.
     */
    fun init(startPtsUs: Long, sampleRate: Int, channels: Int) {
        this.startPtsUs = startPtsUs
        this.sampleRate = sampleRate
        this.channels = channels
    }

    fun sentAudioFrames(frames: Int) {
        lock.writeLock().withLock {
            sentFrames += frames
        }
    }

}
