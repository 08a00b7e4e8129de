package rs.core.file

/**
 * Reads the short id of a remote landscape from its url: "http://landscape.example/l/2544#commento"
 * gives "2544".
 */
object ShortIdParser {
    fun parse(fullId: String): String? {
        val index = fullId.lastIndexOf("/l/")
        if (index == -1) return null
        val id = fullId.substring(index + 3).substringBefore('#').substringBefore('?').trimEnd('/')
        return id.ifEmpty { null }
    }
}
