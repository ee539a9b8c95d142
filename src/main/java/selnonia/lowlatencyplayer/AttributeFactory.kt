/*
 * Keeps a process-wide, ordered list of attribute rules and turns a raw string into a typed
 * attribute value. register appends rules. get picks the first rule whose isAttribute accepts the
 * string and parses it. It wraps the result with the attribute, falling back to zero, empty or
 * false when parsing gives null.
 */
package selnonia.lowlatencyplayer

internal class AttributeFactory {
    companion object {
        private val rules = ArrayList<AttributeRule<Any?>>()

        @JvmStatic
        fun get(str: String): TagOrAttribute<*>? {
            val rule = rules.firstOrNull {
                it.isAttribute(str)
            } ?: return null
            return when (rule.type) {
                Type.Float ->
                    TagOrAttribute(rule.attribute, (rule.parse(str) as Float?) ?: 0f)
                Type.Int ->
                    TagOrAttribute(rule.attribute, (rule.parse(str) as Int?) ?: 0)
                Type.String ->
                    TagOrAttribute(rule.attribute, (rule.parse(str) as String?) ?: "")
                // Attributes-typed rules give null, the same as no matching rule.
                Type.Attributes -> null
                Type.Bool, Type.Void ->
                    TagOrAttribute(rule.attribute, (rule.parse(str) as Boolean?) ?: false)
            }
        }

        @JvmStatic
        fun register(
            attribute: String,
            type: Type
        ) {
            rules.add(AttributeRule(attribute, type))
        }
    }
}
