package selnonia.lowlatencyplayer

/**
 * None until the first segment decides between TS and MP4.
 */
enum class SegmentType {
    None, TS, MP4
}
