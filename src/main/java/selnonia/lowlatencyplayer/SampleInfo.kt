package selnonia.lowlatencyplayer

/**
 * What a SampleQueue tells a decoder about the sample it just read.
 */
class SampleInfo {
    var isKeyFrame = false
    var ptsUs = 0L
}
