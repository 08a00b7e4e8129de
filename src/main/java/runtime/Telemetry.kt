package runtime

/**
 * Whether usage data may be collected.
 */
object Telemetry {
    private var collecting = false

    @JvmStatic
    val isEnabled: Boolean
        get() = collecting

    @JvmStatic
    fun setEnabled(value: Boolean) {
        collecting = value
    }
}
