package selnonia.lowlatencyplayer

/**
 * index -1 marks the init segment. uri is mutable because the poller rewrites it to an absolute
 * URI.
 */
data class Segment(val id: String, val duration: Float, var uri: String, val index: Int)
