package intents

import android.content.Intent
import android.provider.Settings

object IntentBuilder {
    /** The system settings where the device's location is turned on. */
    fun buildLocationIntent(): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
}
