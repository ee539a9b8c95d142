/*
 * Keeps a process-wide list of tag rules and turns one playlist line into a named value. register
 * appends a rule, and get returns the first rule whose prefix matches the line, parsed by that
 * rule's type. When parsing yields null, get substitutes a default (false, 0 or empty). Rules must
 * be registered before get is called, and registration order decides which rule wins.
 */
package selnonia.lowlatencyplayer

class TagFactory private constructor() {

    companion object {
        /**
         * Rules are searched in insertion order, and matching is by prefix, so a rule for MEDIA
         * registered before MEDIA-SEQUENCE would also claim #EXT-X-MEDIA-SEQUENCE lines.
         */
        private val rules = mutableListOf<TagRule<*>>()

        @JvmStatic
        fun register(
            tag: String,
            type: Type
        ) {
            rules += TagRule<Any?>(
                tag = tag,
                type = type
            )
        }

        @JvmStatic
        fun get(str: String): TagOrAttribute<*>? {
            return rules.firstOrNull { it.isTag(str) }?.let {
                when (it.type) {
                    Type.Void -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as Boolean? ?: false
                    )
                    Type.Float -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as Float? ?: 0f
                    )
                    Type.Int -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as Int? ?: 0
                    )
                    Type.Bool -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as Boolean? ?: false
                    )
                    Type.String -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as String? ?: ""
                    )
                    Type.Attributes -> TagOrAttribute(
                        name = it.tag,
                        value = it.parse(str) as List<*>? ?: emptyList<TagOrAttribute<*>>()
                    )
                }
            }
        }

    }
}
