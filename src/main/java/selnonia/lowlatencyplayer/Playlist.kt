package selnonia.lowlatencyplayer

/**
 * partTargetDuration and endList are nullable, so an absent value stays distinct from zero or
 * false.
 */
data class Playlist(
    val id: Int,
    val type: String,
    val targetDuration: Float,
    val partTargetDuration: Float?,
    val initUrl: String?,
    val segments: ArrayList<Segment>,
    val fragments: ArrayList<Fragment>,
    val endList: Boolean?
)
