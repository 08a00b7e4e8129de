package text.markup

/** What a row of a settings list shows; a loading row stands for a section still being loaded. */
enum class SpanType {
    TYPE_LOADING
}
