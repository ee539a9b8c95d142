/*
 * Wraps one playlist URI as an immutable value with data-class equality.
 */
package selnonia.lowlatencyplayer

data class PlaylistInfo(val uri: String)
