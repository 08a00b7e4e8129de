/*
 * A task whose doStart does no work and never calls done.
 */
package rs.core.task

class NoOpTask(tag: Tag? = null) : Task2() {
    interface Tag {
    }

    override fun doStart() {
    }
}
