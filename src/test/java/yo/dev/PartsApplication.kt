package yo.dev

import android.app.Application
import geometry.ContextHolder
import geometry.Platform

/**
 * The Application of the tests that try one part: the context holders and threads, without the
 * host that the program's Application starts once per process. The start's tests name the
 * program's Application themselves.
 */
class PartsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
        Platform.init()
    }
}
