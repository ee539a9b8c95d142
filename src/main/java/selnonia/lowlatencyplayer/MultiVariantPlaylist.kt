package selnonia.lowlatencyplayer

/**
 * Holds the variant entries of a multivariant manifest, in list order.
 */
data class MultiVariantPlaylist(val playlists: ArrayList<PlaylistInfo>)
