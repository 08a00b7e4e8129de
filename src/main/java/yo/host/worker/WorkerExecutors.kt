package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The executor on which the workers hear that their futures are done (cancelled or completed).
 */
object WorkerExecutors {
    private val executor: Executor = Executors.newSingleThreadExecutor()

    fun get(): Executor = executor
}
