package providers

import text.markup.SpanType
import text.markup.TextSpan

/** A failure shown in the list, with the text of the button that tries again. */
class ErrorItem(val actionText: String, message: String) : TextSpan(SpanType.TYPE_ERROR, "", message)
