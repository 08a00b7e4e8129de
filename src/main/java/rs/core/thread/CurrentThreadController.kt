package rs.core.thread

/** The calling thread's controller, or null where the thread has none. */
fun getCurrentThreadController(): ThreadController? = ThreadControllerRegistry.currentController()
