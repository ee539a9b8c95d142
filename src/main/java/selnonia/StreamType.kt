/*
 * Integer constants 0, 1 and 2 for the Unknown, Live and Vod stream kinds.
 */
package selnonia

class StreamType {
    companion object{
        const val Unknown: Int = 0
        const val Live: Int = 1
        const val Vod: Int = 2
    }
}
