package app.landscape

import android.content.Intent
import yo.lib.mp.model.landscape.LandscapeServer

/** Tells the intents that open a landscape: a catalogue landscape link, or a landscape file. */
object LandscapeIntentUtils {
    @JvmStatic
    fun isLandscapeIntent(intent: Intent?): Boolean {
        if (intent == null || intent.action != Intent.ACTION_VIEW) return false
        val data = intent.data ?: return false
        val url = data.toString()
        if (LandscapeServer.isLandscapeUrl(url)) return true
        val path = data.path ?: return false
        return path.endsWith(".ywl") || path.endsWith(".ywlj")
    }
}
