package text.markup

/** What a row of a settings list shows; a loading row stands for a section still being loaded. */
enum class SpanType {
    TYPE_LOADING,

    /** A weather provider to choose, a section's header, a station, a note, an error with a retry. */
    TYPE_PROVIDER, TYPE_HEADER, TYPE_STATION, TYPE_NOTE, TYPE_ERROR
}
