/*
 * Holds a span's type, a private tag, optional text and a highlight flag.
 */
package text.markup

open class TextSpan(val type: SpanType) {
    private var tag: String = ""
    var text: CharSequence? = null
    var highlighted = false

    constructor(type: SpanType, tag: String = "", text: String? = null) : this(type) {
        this.tag = tag
        this.text = text
    }
}
