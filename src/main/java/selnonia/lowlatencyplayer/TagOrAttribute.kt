/*
 * Pairs a tag or attribute name with its parsed value.
 */
package selnonia.lowlatencyplayer

data class TagOrAttribute<T>(
    val name: String,
    val value: T?
)
