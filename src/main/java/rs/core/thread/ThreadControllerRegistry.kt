/*
 * Maps thread ids to their ThreadController under a single lock, so lookups from any thread see
 * registrations made on other threads.
 */
package rs.core.thread

object ThreadControllerRegistry {
    private val controllersByThreadId: HashMap<Long, ThreadController> = hashMapOf()
    private val lock = Any()

    @JvmStatic
    val currentDeferrer: Deferrer
        get() = checkNotNull(currentController()).deferrer

    fun findController(thread: Thread) = findControllerById(thread.id)

    @JvmStatic
    fun registerController(controller: ThreadController, thread: Thread) {
        synchronized(lock) {
            // Registering again for the same thread replaces the earlier controller.
            controllersByThreadId[thread.id] = controller
        }
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mainThreadController: ThreadController

    @JvmStatic
    fun currentController(): ThreadController? {
        // Returns null for threads with no registered controller; the require variants turn that
        // null into an exception.
        return findController(Thread.currentThread())
    }

    fun findControllerById(threadId: Long): ThreadController? {
        synchronized(lock) {
            return controllersByThreadId[threadId]
        }
    }

    fun current(): ThreadController = requireCurrentController()

    fun requireCurrentController(): ThreadController {
        return checkNotNull(currentController())
    }

    @JvmStatic
    fun unregisterController(thread: Thread) {
        synchronized(lock) {
            controllersByThreadId.remove(thread.id)
        }
    }
}
