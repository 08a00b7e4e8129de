package base

import androidx.fragment.app.FragmentActivity

/** Work that a screen runs on its activity's main thread, unless the activity is going away. */
abstract class Task(private val activity: FragmentActivity) {
    abstract fun execute()

    fun start() {
        activity.runOnUiThread { if (!activity.isFinishing) execute() }
    }
}
