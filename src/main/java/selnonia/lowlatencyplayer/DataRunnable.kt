package selnonia.lowlatencyplayer

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.ByteBuffer

class DataRunnable (
    private val client: OkHttpClient,
    private val hasSegments: () -> Boolean,
    private val getSegment: () -> Segment?,
    private val onFetchStart: (Segment) -> Unit,
    private val onFetchEnd: (Segment) -> Unit,
    private val onData: (ByteBuffer) -> Unit,
    private val onRead: (Segment) -> Unit,
    private val onFinish: () -> Unit
): Runnable {
    @Volatile
    var isSeeking = false

    /**
     * Polls every 50 ms until interrupted, and fetches nothing while isSeeking is set. onFinish
     * runs after every pass, even when no segment was waiting.
     */
    private fun fetchLoop() {
        while (!Thread.currentThread().isInterrupted) {
            if (!isSeeking) {
                if (hasSegments()) {
                    // null when a seek emptied the queue after hasSegments; that pass then ends at
                    // once, and onFinish runs after the next one.
                    val segment = getSegment() ?: continue

                    // Each callback is checked against interruption so a stopping thread hands on
                    // no further segment or data.
                    if (!Thread.currentThread().isInterrupted) {
                        onFetchStart(segment)
                    }

                    try {
                        val request = Request.Builder().url(segment.uri).build()
                        val response = client.newCall(request).execute()
                        // An error status or a missing body skips onData and onRead and closes the
                        // response. Any exception skips them too and is only logged. onFetchEnd
                        // still runs in every case.
                        if (response.isSuccessful && response.body != null) {
                            if (!Thread.currentThread().isInterrupted) {
                                val byteBuffer = ByteBuffer.wrap(response.body!!.bytes())

                                onData(byteBuffer)
                            }

                            response.body!!.close()

                            if (!Thread.currentThread().isInterrupted) {
                                onRead(segment)
                            }
                        } else {
                            response.close()
                        }
                    } catch (e: Exception) {
                        Log.w("ERROR", e)
                    }

                    if (!Thread.currentThread().isInterrupted) {
                        onFetchEnd(segment)
                    }
                }

                if (!Thread.currentThread().isInterrupted) {
                    onFinish()
                }
            }
            if (!Thread.currentThread().isInterrupted) {
                Thread.sleep(HlsClient.UPDATE_TIMEOUT)
            }
        }
    }

    /**
     * An interrupt during sleep ends the loop; it is logged, not rethrown.
     */
    override fun run() {
        try {
            fetchLoop()
        } catch (e: InterruptedException) {
            Log.w("Interrupted thread", e)
        }
    }

}
