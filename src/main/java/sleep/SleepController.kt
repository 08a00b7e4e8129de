package sleep

/**
 * Whether the landscape may go to sleep on its own: it may while the controller is enabled (its
 * owner allows animation) and the display is on.
 */
class SleepController {
    private var enabled = false
    private var displayEnabled = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setDisplayEnabled(value: Boolean) {
        displayEnabled = value
    }
}
