/*
 * Titled element with an optional summary, and toString appends both to the base string.
 */
package app.model

open class Page(id: String, val title: String) : Element(id) {

    var summary: String? = null

    var active = true

    override fun toString() = "${super.toString()}, title=$title, summary=$summary"
}
