package selnonia.lowlatencyplayer

/**
 * Holds the variant entries of a multivariant manifest, in list order.
 */
internal data class MultiVariantPlaylist(val playlists: ArrayList<PlaylistInfo>)
