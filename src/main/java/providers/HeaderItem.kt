package providers

import text.markup.SpanType
import text.markup.TextSpan

/** The title row of a section of the provider list. */
class HeaderItem(title: String) : TextSpan(SpanType.TYPE_HEADER, "", title)
