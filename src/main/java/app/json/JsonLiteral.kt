/*
 * Holds a JSON primitive's text together with whether it is a string, and may carry an
 * inline-class descriptor; equality and hashing ignore that descriptor.
 */
package app.json

import app.json.internal.printQuoted
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonPrimitive

public class JsonLiteral : JsonPrimitive {
    internal constructor(body: Any, isString: Boolean, coder: SerialDescriptor? = null) : super() {
        // Only inline descriptors are accepted as coder; any other non-null descriptor fails with
        // IllegalArgumentException.
        require(coder == null || coder.isInline)
        this.coder = coder
        this.isString = isString
        this.content = body.toString()
    }

    override val isString: Boolean
    val coder: SerialDescriptor?
    override val content: String

    override fun equals(other: Any?): Boolean = other is JsonLiteral && (isString == other.isString && content == other.content)

    override fun hashCode(): Int {
        var result = isString.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        // String literals are printed quoted and escaped by printQuoted, others as raw content, so
        // 5 and "5" print differently and are unequal.
        if (isString) {
            return buildString { printQuoted(content) }
        }
        return content
    }

}
