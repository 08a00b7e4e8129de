package app.ambient

/**
 * Reads the simple selections of the alarm provider: clauses joined by AND, each "key<op>value"
 * (for example "alarm_id=5 AND alarm_state<7").
 */
object SelectionParser {
    private val AND = Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)

    private fun clauses(selection: String): List<String> = selection.split(AND).map { it.trim() }

    /** The index of the clause that compares [key] with [op], or -1. */
    fun findKeyIndex(selection: String, key: String, op: String): Int =
        clauses(selection).indexOfFirst { it.contains(op) && it.substringBefore(op).trim() == key }

    /** The value of each clause compared with [op]; null for the other clauses. */
    fun splitValues(selection: String, op: String): MutableList<String?> =
        clauses(selection).map { if (it.contains(op)) it.substringAfter(op).trim() else null }.toMutableList()
}
