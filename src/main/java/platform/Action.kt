package platform

/**
 * A unit of work run on a given thread.
 */
fun interface Action : geometry.Task2 {
    operator fun invoke() = run()
}
