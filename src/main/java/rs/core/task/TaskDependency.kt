/*
 * Makes a scheduled action wait for one task. A null or finished task releases the action at once;
 * otherwise the action runs when the task finishes, and an unstarted task is started.
 */
package rs.core.task

class TaskDependency(val task: Task?) : geometry.Scheduler() {

    override fun schedule(onReady: geometry.Task2) {
        if (task == null) {
            onReady.run()
            return
        }
        if (task.isFinished) {
            onReady.run()
            return
        }
        // The listener is added before start, so a task that finishes inside start still runs
        // onReady.
        task.onFinishSignal.add { onReady.run() }
        if (!task.isStarted) {
            task.start()
        }
    }

    override fun isActive(): Boolean = (task == null) || task.isFinished

}
