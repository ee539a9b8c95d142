package selnonia

/**
 * Each value includes the "://" separator after the scheme name.
 */
object Schemes {
    /** The scheme for a HTTP content URI. */
    const val HTTP = "http://"

    /** The scheme for a HTTPS content URI. */
    const val HTTPS = "https://"

    /** The scheme for a secure WebSocket URI. */
    const val WSS = "wss://"

    /** Custom fmp4s scheme. */
    const val FMP4S = "fmp4s://"
}
