/*
 * Matches playlist lines against one tag and converts the text after the first colon into the
 * rule's value type. isTag chooses the line prefix, extractValue cuts out the payload, and parse
 * casts the result to T unchecked.
 */
package selnonia.lowlatencyplayer

class TagRule<T>(
    val tag: String,
    val type: Type
) {
    private fun extractValue(m3u8Line: String): String? {
        // An empty tag stands for lines that are not tags, such as segment URIs, so the whole line
        // is the value.
        if (tag == "") return m3u8Line
        val data = m3u8Line.split(":")
        val length = data.size
        return if (length < 2)
            null
        else
            data.drop(1).joinToString(":").trimEnd(',')
    }


    fun isTag(str: String): Boolean {
        return if (tag == "")
            !str.startsWith("#")
        else
            str.startsWith(
                when (tag) {
                    "M3U", "INF" -> "#EXT$tag"
                    else -> "#EXT-X-$tag"
                }
            )
    }

    fun parse(str: String?): T? {
        return when (type) {
            // Void tags carry no payload, so a match alone yields true.
            Type.Void -> true as T?
            Type.Float -> if (str.isNullOrBlank())
                null
            else
                extractValue(str)?.toFloat() as T?
            Type.Int -> if (str.isNullOrBlank())
                null
            else
                extractValue(str)?.toInt() as T?
            Type.Bool -> if (str.isNullOrBlank())
                null
            else
                (extractValue(str) == "YES") as T?
            Type.String -> if (str.isNullOrBlank())
                null
            else
                extractValue(str) as T?
            Type.Attributes -> if (str.isNullOrBlank())
                null
            else
                extractValue(str)?.split(",")?.mapNotNull {
                    AttributeFactory.get(it)
                } as T?
        }
    }
}
