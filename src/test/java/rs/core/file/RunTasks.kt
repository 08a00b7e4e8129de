package rs.core.file

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task

/** Starts the task on the main thread and runs the main looper until the task has finished. */
fun Task.runToEnd(): Task {
    start()
    val end = System.currentTimeMillis() + 10_000
    while (!isFinished && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(isFinished) { "task did not finish: $this" }
    return this
}
