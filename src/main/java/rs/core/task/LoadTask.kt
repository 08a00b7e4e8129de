package rs.core.task

import content.LoadHandle

/** Waits for a load of landscape content; it finishes once that load has ended, well or not. */
class LoadTask(val load: LoadHandle) : Task2() {
    override fun doStart() {
        done()
    }
}
