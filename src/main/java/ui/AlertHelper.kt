package ui

import android.app.Activity

/** The title of the weather alert screens. */
object AlertHelper {
    /** Shows the report's title, when it has one, in place of the screen's own. */
    fun applyTitle(activity: Activity, title: String?) {
        if (title != null) activity.title = title
    }
}
