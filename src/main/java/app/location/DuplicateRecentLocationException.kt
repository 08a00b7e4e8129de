/*
 * Thrown when the fixed home id appears twice among the recent ids.
 */
package app.location

class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
