package rb

import android.app.Activity

/**
 * Names the app's main activity, the one that notifications and alarms bring to the front.
 */
object ActivityRegistry {
    var mainActivityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun setMainActivityClass(activityClass: Class<out Activity>) {
        mainActivityClass = activityClass
    }
}
