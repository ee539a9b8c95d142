/*
 * Pairs an optional media playlist with an optional multi-variant playlist.
 */
package selnonia.lowlatencyplayer

data class Manifest(
    val playlist: Playlist? = null,
    val multiVariantPlaylist: MultiVariantPlaylist? = null
)
