/*
 * Describes one media fragment; only its uri can change after creation.
 */
package selnonia.lowlatencyplayer

data class Fragment(
    val id: String,
    val duration: Float,
    var uri: String,
    val index: Int,
    val partIndex: Int,
    val independent: Boolean
)
