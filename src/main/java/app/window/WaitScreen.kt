package app.window

import rs.core.task.Task2
import rs.lib.mp.pixi.Container

/**
 * The wait screen over the HUD while a task runs: a view that covers the screen from when the task
 * is shown until it finishes. A cancelable one lets back cancel the task.
 */
class WaitScreen(private val screen: Container) {
    /** How the screen shows the wait. */
    class Panel {
        var mode = "default"
            private set

        fun getDefaultMode() = "default"

        fun setMode(value: String) {
            mode = value
        }
    }

    val view = Container().apply { name = "wait-screen" }
    private val panel = Panel()
    private var cancelable = true

    fun getPanel() = panel

    fun setCancelable(value: Boolean) {
        cancelable = value
    }

    /** Shows the screen until [task] finishes, starting it if it has not started. */
    fun show(task: Task2?, toCheckStuck: Boolean) {
        if (task == null || task.isFinished) return
        screen.addChild(view)
        task.onFinishSignal.once { view.parent?.removeChild(view) }
        if (!task.isStarted) task.start()
    }
}
