/*
 * Wraps an existing task in a TaskEvent named "newTask" and exposes it as task.
 */
package rs.core.task

class ChildWrapperTask(private val wrappedTask: Task2) : TaskEvent(DEFAULT_NAME) {

    companion object{
        private val DEFAULT_NAME = "newTask"
    }
    override val task: Task2
        get() = wrappedTask
}
