/*
 * Reports width, height, channel count and sample rate in one call.
 */
package selnonia

interface StreamInfoCallback {
    fun onStreamInfo(width: Int, height: Int, channels: Int, sampleRate: Int)
}
