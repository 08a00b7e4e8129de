package state

/** Whether some work, such as an alarm sound, is going on. */
class BusyFlag {
    private var busy = false

    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }
}
