/*
 * Bridges an ExoPlayer extractor to the low-latency player's DataProvider. open attaches an output
 * to the extractor that hands out one sample queue for audio and one for video, then opens the
 * data source on the given URI. Each read call makes the extractor parse more input into those
 * queues. The queues' format listeners record each track's format and report stream info once both
 * are known. Decoders build their MediaFormat from those recorded formats, so they can only be
 * created after the matching format has arrived, and close releases the source and extractor and
 * empties both queues.
 */
package selnonia.exoplayeradapter_2008004_2010005

import android.media.MediaFormat
import android.net.Uri
import android.view.Surface

import selnonia.PlayerCallbacks
import selnonia.StreamInfoCallback
import selnonia.lowlatencyplayer.AudioDecoder
import selnonia.lowlatencyplayer.DataProvider
import selnonia.lowlatencyplayer.SampleQueue
import selnonia.lowlatencyplayer.Synchronizer
import selnonia.lowlatencyplayer.VideoDecoder

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.DefaultExtractorInput
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec

import java.io.EOFException
import java.nio.ByteBuffer

class PlayerDataProvider(
    private val dataSource: DataSource,
    private val extractor: Extractor,
    private val streamInfoCallback: StreamInfoCallback
) : DataProvider {

    /**
     * Reads through the same data source that open opens, starting at position 0.
     */
    private val extractorInput = DefaultExtractorInput(dataSource, 0, -1)
    /**
     * Set the first time the extractor asks for a track of that type; a second request of the same
     * type is rejected, and endTracks requires both to be set.
     */
    private var audioTrackFound: Boolean = false
    private var videoTrackFound: Boolean = false

    private val audioQueue = ExoSampleQueue()
    private val videoQueue = ExoSampleQueue()

    /**
     * Most recent format reported by each queue; a non-null value marks that track ready and is
     * required before creating its decoder.
     */
    private var audioFormat: Format? = null
    private var videoFormat: Format? = null

    init {
        // Both listeners store the format, pass it to their queue, and report stream info only
        // when both formats are non-null. Example: the video format arrives first and nothing is
        // reported; when audio arrives, onStreamInfo gets the video width and height plus the
        // audio channel count and sample rate. Any later format change on either track reports
        // again with the newest values.
        audioQueue.getQueue().setUpstreamFormatChangeListener {
            audioFormat = it
            audioQueue.setFormat(it)
            if (videoFormat != null && audioFormat != null) {
                streamInfoCallback.onStreamInfo(
                    videoFormat!!.width,
                    videoFormat!!.height,
                    audioFormat!!.channelCount,
                    audioFormat!!.sampleRate
                )
            }
        }

        videoQueue.getQueue().setUpstreamFormatChangeListener {
            videoFormat = it
            videoQueue.setFormat(it)
            if (videoFormat != null && audioFormat != null) {
                streamInfoCallback.onStreamInfo(
                    videoFormat!!.width,
                    videoFormat!!.height,
                    audioFormat!!.channelCount,
                    audioFormat!!.sampleRate
                )
            }
        }
    }

    private val extractorOutput = object : ExtractorOutput {
        // Throws unless the stream declared at least one audio and one video track.
        override fun endTracks() {
            if (!audioTrackFound)
                throw IllegalArgumentException("Audio track was not found")
            if (!videoTrackFound)
                throw IllegalArgumentException("Video track was not found")
        }

        override fun seekMap(seekMap: SeekMap?) {
        }

        // Any track type other than audio or video throws, so a stream carrying extra track types
        // fails during extraction.
        override fun track(id: Int, type: Int): TrackOutput {
            return when (type) {
                C.TRACK_TYPE_AUDIO -> {
                    if (!audioTrackFound) {
                        audioTrackFound = true
                        return audioQueue.getQueue()
                    } else
                        throw IllegalArgumentException("Second audio track was found")
                }
                C.TRACK_TYPE_VIDEO -> {
                    if (!videoTrackFound) {
                        videoTrackFound = true
                        return videoQueue.getQueue()
                    } else
                        throw IllegalArgumentException("Second video track was found")
                }
                else -> throw UnsupportedOperationException("Unsupported operation exception, TrackType=${type}")
            }
        }
    }

    override val isAudioReady: Boolean
        get() = audioFormat != null

    override val isVideoReady: Boolean
        get() = videoFormat != null

    override val audioSamplesQueue: SampleQueue
        get() = audioQueue

    override val videoSamplesQueue: SampleQueue
        get() = videoQueue

    override fun open(uri: String) {
        // The output is attached before any read, so tracks discovered while reading have
        // somewhere to go.
        extractor.init(extractorOutput)
        dataSource.open(DataSpec(Uri.parse(uri)))
    }

    override fun read() {
        // A null position holder means seek requests from the extractor are not followed, and the
        // seek map is ignored, so input is read strictly forward. The end of input ends playback.
        if (extractor.read(extractorInput, null) == Extractor.RESULT_END_OF_INPUT) throw EOFException()
    }

    override fun close() {
        dataSource.close()
        extractor.release()

        audioQueue.clear()
        videoQueue.clear()
    }

    override fun createAudioDecoder(
        synchronizer: Synchronizer,
        callbacks: PlayerCallbacks,
        minBufferMillis: Int,
        decreaseLatency: Boolean
    ): AudioDecoder {
        // Throws IllegalArgumentException until the audio format has arrived; callers can check
        // isAudioReady first.
        require(audioFormat != null)
        val format = audioFormat!!
        // This local MediaFormat shadows the audioFormat field from here on.
        val audioFormat = MediaFormat.createAudioFormat(
            format.sampleMimeType,
            format.sampleRate,
            format.channelCount
        )
        setCodecData(format, audioFormat)

        return AudioDecoder(
            audioFormat,
            audioQueue,
            synchronizer,
            callbacks,
            minBufferMillis,
            videoQueue,
            decreaseLatency
        )
    }

    override fun createVideoDecoder(
        synchronizer: Synchronizer,
        callbacks: PlayerCallbacks,
        surface: Surface
    ): VideoDecoder {
        // Throws IllegalArgumentException until the video format has arrived; callers can check
        // isVideoReady first.
        require(videoFormat != null)
        val format = videoFormat!!
        val videoFormat =
            MediaFormat.createVideoFormat(format.sampleMimeType, format.width, format.height)
        setCodecData(format, videoFormat)

        return VideoDecoder(videoFormat, videoQueue, synchronizer, callbacks, surface)
    }

    companion object {
        // Copies the codec-specific initialization data into the "csd-N" buffers of the media format.
        fun setCodecData(format: Format, mediaFormat: MediaFormat) {
            // Each entry keeps its index, so a format with two initialization arrays sets csd-0
            // and csd-1, and an empty list sets nothing.
            for (i in 0 until format.initializationData.size) {
                mediaFormat.setByteBuffer(
                    "csd-$i",
                    ByteBuffer.wrap(format.initializationData[i])
                )
            }
        }
    }
}
