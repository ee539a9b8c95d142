/*
 * Lists the value kinds a tag rule can parse a line into.
 */
package selnonia.lowlatencyplayer

enum class Type {
    Void,
    Float,
    Int,
    Bool,
    String,
    Attributes
}
