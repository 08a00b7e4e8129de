package xd

/**
 * Whether debug notifications may be posted; the host opens it on debug and test builds only.
 */
object NotificationGate {
    @Volatile
    private var enabled = false

    val isEnabled: Boolean
        get() = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
