package rs.core.task

/**
 * A composite that holds [task] as its child.
 */
class WatcherTask(task: Task2) : CompositeTask() {
    init {
        add(task)
    }
}
