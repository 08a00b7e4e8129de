package rs.core.task

/**
 * Invokes [callback] on the thread where it is started.
 */
class CallbackTask(private val callback: () -> Unit) : Task2() {
    override fun doStart() {
        // Runs synchronously, and done follows it. If callback throws, done is never called.
        callback.invoke()
        done()
    }
}
