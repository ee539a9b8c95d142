/*
 * Pairs a parsed media playlist with the URL it was loaded from, for resolving relative URIs.
 */
package selnonia.lowlatencyplayer

data class PlaylistAndUri(val playlist: Playlist, val uri: String)
