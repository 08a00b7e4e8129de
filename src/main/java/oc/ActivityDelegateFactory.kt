package oc

import android.app.Activity
import ua.ActivityDelegate

/** Makes the platform service's delegate for an activity. */
abstract class ActivityDelegateFactory {
    abstract fun create(activity: Activity): ActivityDelegate
}
