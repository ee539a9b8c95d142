package selnonia

/**
 * What the player reports to the Unity script that created it.
 */
interface PlayerCallbacks : StreamInfoCallback {
    fun onColorRangeChange(colorRange: Int, colorPrimaries: Int)
    fun onDurationChanged(duration: Long)
    fun onFrameRateChange(frameRate: Int)
    fun onLatencyChange(latency: Int)
    fun onMessage(level: String, code: Int, message: String)
    fun onPlaybackStart()
    fun onPlaybackStop()
    fun onPositionChanged(position: Long)
    fun onStreamType(streamType: Int)
}
