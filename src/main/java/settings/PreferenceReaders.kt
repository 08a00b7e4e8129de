package settings

import app.preferences.PreferenceHelpersKt

/** The string stored under [key], or null when there is none. */
fun readString(preferences: PreferenceHelpersKt, key: String): String? = preferences.getStringValue(key)
