package scheme

import android.content.res.Resources
import app.android.NightMode

/**
 * The colour scheme of the GL UI: dark while the system is in night mode, light otherwise.
 */
class UiSchemeController {
    fun getScheme(): Int = if (NightMode.isNightMode(Resources.getSystem().configuration)) DARK else LIGHT

    companion object {
        const val LIGHT = 1
        const val DARK = 2

        val instance = UiSchemeController()
    }
}
