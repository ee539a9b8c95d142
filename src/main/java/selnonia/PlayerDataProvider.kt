/*
 * Pulls media from a data source through an extractor and routes the samples it parses into one
 * queue per track type, from which audio and video decoders are later built. open must run before
 * read: it binds the extractor to the output object and opens the source, and each read then runs
 * one extractor step. The extractor asks track() for a queue per track. The format listeners on
 * the audio and video queues record each format and report stream info once both are known. read
 * and seek are synchronized on the instance, so a seek never interleaves with a read.
 */
package selnonia

import android.media.MediaFormat
import android.net.Uri
import android.view.Surface

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

import selnonia.lowlatencyplayer.AudioDecoder
import selnonia.lowlatencyplayer.DataProvider
import selnonia.lowlatencyplayer.SampleQueue
import selnonia.lowlatencyplayer.Synchronizer
import selnonia.lowlatencyplayer.VideoDecoder

import java.io.IOException
import java.nio.ByteBuffer

class PlayerDataProvider(
    val dataSource: DataSource,
    val extractor: Extractor,
    val streamInfoCallback: StreamInfoCallback
) : DataProvider {
    companion object {
        // Copies the codec-specific data of the format into csd-N buffers.
        private fun addCsdToMediaFormat(format: Format, mediaFormat: MediaFormat) {
            // Entry i of initializationData becomes key "csd-i"; for example, two entries give
            // csd-0 and csd-1. ByteBuffer.wrap shares the array rather than copying it.
            for (i in format.initializationData.indices) {
                mediaFormat.setByteBuffer("csd-$i", ByteBuffer.wrap(format.initializationData[i]))
            }
        }
    }

    /**
     * These flags make track() reject a second track of the same type, and endTracks() checks the
     * audio and video flags.
     */
    private var audioTrackFound = false
    private var videoTrackFound = false
    private var textTrackFound = false
    private var metadataTrackFound = false
    private var audioFormat: Format? = null
    private var videoFormat: Format? = null
    /**
     * Starts at position 0 with unknown length and is reused for every read. It reads from
     * dataSource, so read() is only meaningful after open() has opened the source.
     */
    private val extractorInput = DefaultExtractorInput(dataSource, 0, C.LENGTH_UNSET.toLong())
    private val audioQueue = ExoSampleQueue()
    private val videoQueue = ExoSampleQueue()
    private val textQueue = ExoSampleQueue()
    private val metadataQueue = ExoSampleQueue()
    /**
     * endTracks() throws IllegalArgumentException unless both an audio and a video track were
     * announced. The seek map is dropped; seeking goes through SeekableDataSource instead.
     */
    private val extractorOutput = object : ExtractorOutput {
        override fun endTracks() {
            require(audioTrackFound) { "Audio track was not found" }
            require(videoTrackFound) { "Video track was not found" }
        }

        override fun seekMap(seekMap: SeekMap) {
        }

        // Text and metadata duplicates fail require with its default message, and any other track
        // type throws UnsupportedOperationException.
        override fun track(id: Int, type: Int): TrackOutput {
            return when (type) {
                C.TRACK_TYPE_VIDEO -> {
                    require(!videoTrackFound) { "Second video track was found" }
                    videoTrackFound = true
                    videoQueue.queue
                }

                C.TRACK_TYPE_AUDIO -> {
                    require(!audioTrackFound) { "Second audio track was found" }
                    audioTrackFound = true
                    audioQueue.queue
                }

                C.TRACK_TYPE_TEXT -> {
                    require(!textTrackFound)
                    textTrackFound = true
                    textQueue.queue
                }

                C.TRACK_TYPE_METADATA -> {
                    require(!metadataTrackFound)
                    metadataTrackFound = true
                    metadataQueue.queue
                }

                else -> throw UnsupportedOperationException("Unsupported operation exception, TrackType=$type")
            }
        }
    }

    init {
        // The callback fires only once both formats are set, and again on every later format
        // change. For example, if audio arrives first, nothing is reported; when video follows,
        // the callback gets the video width and height with the audio channel count and sample
        // rate.
        audioQueue.queue.setUpstreamFormatChangeListener { format: Format ->
            audioFormat = format
            audioQueue.setFormat(format)
            if (audioFormat != null && videoFormat != null) {
                streamInfoCallback.onStreamInfo(
                    videoFormat!!.width,
                    videoFormat!!.height,
                    audioFormat!!.channelCount,
                    audioFormat!!.sampleRate
                )
            }
        }
        videoQueue.queue.setUpstreamFormatChangeListener { format: Format ->
            videoFormat = format
            videoQueue.setFormat(format)
            if (audioFormat != null && videoFormat != null) {
                streamInfoCallback.onStreamInfo(
                    videoFormat!!.width,
                    videoFormat!!.height,
                    audioFormat!!.channelCount,
                    audioFormat!!.sampleRate
                )
            }
        }
    }

    @Throws(IOException::class)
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
        // Throws IllegalArgumentException before any audio format has arrived, so callers check
        // isAudioReady() first. The !! on sampleMimeType throws if the format carries no MIME
        // type.
        requireNotNull(audioFormat)
        val mediaFormat = MediaFormat.createAudioFormat(
            audioFormat!!.sampleMimeType!!,
            audioFormat!!.sampleRate,
            audioFormat!!.channelCount
        )
        addCsdToMediaFormat(audioFormat!!, mediaFormat)
        // The video queue is passed to the audio decoder alongside the audio queue.
        return AudioDecoder(
            mediaFormat,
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
        // Same precondition as the audio path: isVideoReady() must be true, or this throws.
        requireNotNull(videoFormat)
        val mediaFormat = MediaFormat.createVideoFormat(
            videoFormat!!.sampleMimeType!!,
            videoFormat!!.width,
            videoFormat!!.height
        )
        addCsdToMediaFormat(videoFormat!!, mediaFormat)
        return VideoDecoder(
            mediaFormat,
            videoQueue,
            synchronizer,
            callbacks,
            surface
        )
    }

    override fun getAudioSamplesQueue(): SampleQueue {
        return audioQueue
    }

    override fun getVideoSamplesQueue(): SampleQueue {
        return videoQueue
    }

    /**
     * Ready means a format has been seen on that track, not that samples are queued.
     */
    override fun isAudioReady(): Boolean {
        return audioFormat != null
    }

    override fun isVideoReady(): Boolean {
        return videoFormat != null
    }

    @Throws(IOException::class)
    override fun open(uri: String) {
        // init comes first so the output is bound before any bytes can reach the extractor.
        extractor.init(extractorOutput)
        dataSource.open(DataSpec(Uri.parse(uri)))
    }

    @Synchronized
    @Throws(IOException::class)
    override fun read() {
        // The segment type is passed before each read, but setType only takes the first non-None
        // type, so later calls change nothing.
        if (dataSource is HlsDataSource && extractor is TsFmp4Extractor) {
            extractor.setType(dataSource.segmentType())
        }
        // A fresh holder each call; neither the position the extractor may write nor the read
        // result code is used here.
        val output = PositionHolder()
        extractor.read(extractorInput, output)
    }

    /**
     * A no-op unless the source is seekable. It waits for a read that is under way, so the
     * extractor writes no sample while the queues are cleared.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    override fun seek(position: Long) {
        if (dataSource is SeekableDataSource) {
            audioQueue.clear()
            videoQueue.clear()
            dataSource.seek(position)
            // The queues are cleared before the source moves, and the extractor is reset to
            // position 0 so it parses the new data from a clean state.
            extractor.seek(0L, 0L)
        }
    }
}
