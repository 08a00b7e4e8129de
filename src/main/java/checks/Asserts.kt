package checks

/**
 * Checks of the program's own state; a failed one throws.
 */
object Asserts {
    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        if (value == null) throw IllegalStateException(message)
    }

    @JvmStatic
    fun assertFalse(value: Boolean, message: String) {
        if (value) throw IllegalStateException(message)
    }
}
