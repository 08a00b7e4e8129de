package label

import text.TextFormat

/** Makes text labels. */
object LabelFactory {
    fun create(format: TextFormat): TextLabel = TextLabel(format)
}
