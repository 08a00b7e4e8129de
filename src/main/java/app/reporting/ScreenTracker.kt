package app.reporting

import android.app.Activity

/** Tells analytics which screen the user is on; null leaves the named screen. */
class ScreenTracker {
    var currentScreen: String? = null
        private set

    fun setCurrentScreen(activity: Activity, screenName: String?) {
        currentScreen = screenName
        if (screenName != null) {
            Analytics.trackEvent("screen_view", mapOf("screen_name" to screenName, "screen_class" to activity.javaClass.simpleName))
        }
    }
}
