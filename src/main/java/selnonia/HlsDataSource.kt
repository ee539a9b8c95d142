package selnonia

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import selnonia.lowlatencyplayer.HlsClient
import selnonia.lowlatencyplayer.SegmentType

/**
 * The bytes of an HLS stream's segments, in order, as HlsClient fetches them into its buffer.
 */
class HlsDataSource(
    private val callbacks: PlayerCallbacks,
    private val onErrorCallback: OnErrorCallback
) : SeekableDataSource() {
    private val lock = Object()
    private var client: HlsClient? = null
    private var uri: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) {}

    /**
     * Connects the client; the length is unknown.
     */
    override fun open(dataSpec: DataSpec): Long {
        require(this.client == null)
        synchronized(this.lock) {
            val client = HlsClient(dataSpec.uri.toString(), callbacks, onErrorCallback)
            this.client = client
            this.uri = dataSpec.uri
            client.connect()
        }
        return C.LENGTH_UNSET.toLong()
    }

    /**
     * Blocks, polling every 10 ms, until data arrives; returns the end of input once the client is
     * gone, or after a poll that finds an ended stream's buffer empty, so that a caller reading
     * again at once polls rather than spins. A live stream waits for its next segment.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (true) {
            // The lock is released before sleeping so close() can run between polls.
            val ended = synchronized(this.lock) {
                val client = this.client
                if (client == null || client.isClosed()) {
                    return C.RESULT_END_OF_INPUT
                }
                // Checked before the buffer is read, so that a segment added just before ended was
                // set is still read first.
                val ended = client.isEnded()
                val read = client.buffer.read(buffer, offset, length)
                if (read > 0) return read
                ended
            }
            Thread.sleep(10)
            if (ended) return C.RESULT_END_OF_INPUT
        }
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        synchronized(this.lock) {
            this.client?.disconnect()
            this.client = null
        }
    }

    @Throws(InterruptedException::class)
    override fun seek(position: Long): Long {
        client?.seek(position)
        return position
    }

    fun segmentType(): SegmentType = client?.segmentType() ?: SegmentType.None
}
