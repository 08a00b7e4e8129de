/*
 * Click listener that triggers the activity's back handling. It holds the activity weakly, so it
 * does not keep it alive, and it ignores clicks once the activity is collected.
 */
package app.ui.list

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

class ActivityBackClickListener(activity: Activity) : View.OnClickListener {
    private val activityRef = WeakReference(activity)

    override fun onClick(view: View) {
        if (activityRef.get() == null) {
            return
        }
        val activity = activityRef.get()
        activity?.onBackPressed()
    }
}
