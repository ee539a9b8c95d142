package selnonia

import selnonia.lowlatencyplayer.DataProvider

object Factory {
    /**
     * An HLS stream read by HlsClient and extracted as TS or fragmented MP4. Errors that the
     * client reports reach callbacks.onMessage as errors.
     */
    fun createDataProvider(url: String, callbacks: PlayerCallbacks): DataProvider {
        val onErrorCallback = object : OnErrorCallback {
            override fun onError(errorCode: Int, ex: Throwable) {
                callbacks.onMessage(MessageLevel.ERROR, errorCode, ExceptionDescription.get(ex))
            }
        }
        return PlayerDataProvider(HlsDataSource(callbacks, onErrorCallback), TsFmp4Extractor(), callbacks)
    }
}
