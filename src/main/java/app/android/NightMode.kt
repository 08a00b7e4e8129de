/*
 * Reports whether the night field of a configuration's UI mode is set to yes.
 */
package app.android

import android.content.res.Configuration

object NightMode {
    fun isNightMode(configuration: Configuration): Boolean =
        configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
