package app.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, kept in the application's shared preferences. Writes are saved
 * in the background; reads see them at once.
 */
class PreferenceHelpersKt(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE))

    /** The stored value of any type, or null. */
    fun get(key: String): Any? = prefs.all[key]

    fun getFlag(key: String): Boolean = prefs.getBoolean(key, false)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    /** 0 when nothing is stored. */
    fun getLongValue(key: String): Long = prefs.getLong(key, 0L)

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun getStringValue(key: String): String? = prefs.getString(key, null)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        const val FILE_NAME = "app_preferences"
    }
}
