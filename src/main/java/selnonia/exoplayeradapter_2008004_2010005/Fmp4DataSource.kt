package selnonia.exoplayeradapter_2008004_2010005

import android.net.Uri

import selnonia.OnErrorCallback
import selnonia.StopException
import selnonia.lowlatencyplayer.Fmp4Client

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

class Fmp4DataSource(private val onErrorCallback: OnErrorCallback) : DataSource {
    private val lock = Object()
    private var client: Fmp4Client? = null
    @Volatile private var clientError: Boolean = false

    override fun addTransferListener(transferListener: TransferListener) {}

    /**
     * Returns -1 once the client is gone or closing. The lock is released before each sleep so
     * that close can take it.
     */
    override fun read(outputBuffer: ByteArray?, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        require(outputBuffer != null)
        while (true) {
            synchronized(this.lock) {
                val stdClient = this.client
                if (stdClient == null) {
                    return -1
                } else if (stdClient.isClosed || stdClient.isClosing) {
                    return -1
                } else {
                    val read = stdClient.buffer.read(outputBuffer, offset, readLength)
                    if (read > 0) return read
                }
            }
            Thread.sleep(10)
        }
    }

    override fun open(dataSpec: DataSpec?): Long {
        require(dataSpec != null)
        // A second open without a close in between fails here.
        require(this.client == null)
        val url = dataSpec.uri.toString()
        if (!url.startsWith("fmp4s://", true)) {
            throw StopException(3, "Wrong url")
        }
        val httpsUrl = url.replaceFirst("fmp4s://", "https://", true)
        synchronized(this.lock) {
            val client = selnonia.lowlatencyplayer.Fmp4Client(httpsUrl, this.onErrorCallbackProxy)
            this.client = client
            client.connect()
        }
        // -1 tells the library that the length is unknown.
        return -1
    }

    override fun close() {
        synchronized(this.lock) {
            val fmp4Client = this.client
            if (fmp4Client != null) {
                fmp4Client.disconnect()
                this.client = null
            }
        }
    }

    override fun getUri(): Uri? {
        return Uri.EMPTY
    }

    /**
     * Sets clientError before passing the code and exception on unchanged.
     */
    private val onErrorCallbackProxy = object: OnErrorCallback {
        override fun onError(errorCode: Int, ex: Throwable) {
            clientError = true
            this@Fmp4DataSource.onErrorCallback.onError(errorCode, ex)
        }
    }
}
