/*
 * Adapts an Android Handler to Executor by posting each task to it; init must run before
 * getInstance, which throws an Error otherwise, and each init call replaces the shared instance.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor private constructor(private val handler: Handler): Executor {
    override fun execute(task: Runnable) {
        handler.post(task)
    }

    companion object {
        private var instance: HandlerExecutor? = null
        fun getInstance(): HandlerExecutor {
            return instance ?: throw Error("NOT initialized")
        }

        fun init(handler: Handler) {
            instance = HandlerExecutor(handler)
        }
    }
}
