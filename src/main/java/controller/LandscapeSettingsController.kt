package controller

import android.content.Intent
import app.landscape.LandscapeIntentUtils
import yo.activity.YoActivityInputException

/** Reads which landscape an activity's intent asks to show: its [target], or null for none. */
class LandscapeSettingsController {
    var target: String? = null
        private set

    /** A VIEW intent of a landscape link or file names the target; a VIEW intent without data can't be read. */
    fun readIntent(intent: Intent?) {
        target = null
        if (intent == null || intent.action != Intent.ACTION_VIEW) return
        if (intent.data == null) throw YoActivityInputException("No data in the VIEW intent")
        if (LandscapeIntentUtils.isLandscapeIntent(intent)) target = intent.data.toString()
    }
}
