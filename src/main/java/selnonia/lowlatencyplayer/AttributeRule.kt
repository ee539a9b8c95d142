package selnonia.lowlatencyplayer

/**
 * Matches one NAME=value attribute of a tag; a quoted value loses its quotes.
 */
class AttributeRule<T>(
    val attribute: String,
    val type: Type
) {
    fun isAttribute(str: String): Boolean = str.trim().startsWith("$attribute=")

    @Suppress("UNCHECKED_CAST")
    fun parse(str: String): T? {
        val value = str.trim().substringAfter("=").removeSurrounding("\"")
        return when (type) {
            Type.Float -> value.toFloatOrNull()
            Type.Int -> value.toIntOrNull()
            Type.Bool -> value == "YES"
            Type.String -> value
            Type.Void -> true
            Type.Attributes -> null
        } as T?
    }
}
