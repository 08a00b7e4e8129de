package dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher

/** The main-thread dispatcher that runs at once when already on the main thread. */
object MainDispatchers {
    fun immediate(main: MainCoroutineDispatcher): CoroutineDispatcher = main.immediate
}
