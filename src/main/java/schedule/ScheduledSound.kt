package schedule

/** A sound to play [delayMs] milliseconds after it is scheduled; run(true) when it is cancelled. */
abstract class ScheduledSound(val delayMs: Long) {
    abstract fun run(cancelled: Boolean)
}
