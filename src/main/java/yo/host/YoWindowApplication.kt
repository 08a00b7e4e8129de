package yo.host

import android.app.Application
import geometry.Platform

/** The program's Application, named in the manifest. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Platform.init()
    }
}
