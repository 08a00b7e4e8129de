package systemui

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup

/**
 * The status bar over a screen: opaque, or clear so that the screen shows through it (with
 * [fullScreen] the screen also lays out under it).
 */
object EdgeBlendMaskController {
    @JvmStatic
    fun update(activity: Activity, decorView: ViewGroup, opaque: Boolean, fullScreen: Boolean) {
        activity.window.statusBarColor = if (opaque) Color.BLACK else Color.TRANSPARENT
        decorView.fitsSystemWindows = !fullScreen
    }
}
