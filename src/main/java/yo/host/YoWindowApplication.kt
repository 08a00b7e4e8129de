package yo.host

import android.app.Application
import geometry.ContextHolder

/** The program's Application, named in the manifest. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
    }
}
