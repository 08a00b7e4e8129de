package oc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import geometry.ContextHolder

/**
 * Tells whether the app is in the background: [value] is true while none of its activities is
 * started. It counts activity starts and stops from the moment [start] registers it.
 */
class ApplicationBackgroundMonitor {
    private var startedCount = 0
    private var isStarted = false

    val value: Boolean
        get() = startedCount == 0

    fun currentValue(): Boolean = value

    fun start() {
        if (isStarted) return
        isStarted = true
        val application = ContextHolder.context.applicationContext as Application
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedCount++
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedCount > 0) startedCount--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
