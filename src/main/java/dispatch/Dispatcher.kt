package dispatch

/** The coroutine dispatcher of a thread. */
typealias Dispatcher = kotlinx.coroutines.CoroutineDispatcher
