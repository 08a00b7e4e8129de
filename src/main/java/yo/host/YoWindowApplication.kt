package yo.host

import android.app.Application
import geometry.ContextHolder
import geometry.Platform

/** The program's Application, named in the manifest. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
        Platform.init()
    }
}
