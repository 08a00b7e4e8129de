package oc

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The host's view of its activities: a resumed activity clears the host's paused state and a
 * paused one sets it; each started activity is reported to the ongoing notification.
 */
class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        AppHost.clearPaused()
    }

    override fun onActivityPaused(activity: Activity) {
        AppHost.setPaused()
    }

    override fun onActivityStarted(activity: Activity) {
        AppHost.ongoingNotificationService?.onActivityStart()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
