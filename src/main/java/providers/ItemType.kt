package providers

import text.markup.SpanType

/** The kinds of rows of the weather provider list. */
typealias ItemType = SpanType
