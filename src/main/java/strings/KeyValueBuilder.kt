package strings

object KeyValueBuilder {
    /** Arguments go key, value, key, value...; each key carries its own separator ("id="). */
    @JvmStatic
    fun buildStringFromKeyValuePair(vararg parts: String?): String =
        parts.toList().chunked(2).joinToString(", ") { it.joinToString("") { part -> part.toString() } }
}
