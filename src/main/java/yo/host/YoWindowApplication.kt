package yo.host

import android.app.Application
import android.content.res.Configuration
import androidx.work.Configuration as WorkConfiguration
import geometry.ContextHolder
import geometry.Platform
import oc.AppHost

/** The program's Application, named in the manifest: sets the context holders, then starts the host. */
class YoWindowApplication : Application(), WorkConfiguration.Provider {
    /** WorkManager starts on its first use, with this configuration; it runs work in the app's one process. */
    override val workManagerConfiguration: WorkConfiguration
        get() = WorkConfiguration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
        Platform.init()
        AppHost.onCreate(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppHost.onConfigChanged(newConfig)
    }
}
