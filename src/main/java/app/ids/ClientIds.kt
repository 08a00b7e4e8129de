package app.ids

import geometry.ContextHolder
import yo.core.options.AppPreferences
import yo.core.options.AppVersion

/**
 * What identifies this installation to the server: the client id kept in the preferences, and
 * the extras sent beside it with a user's report (the app and its version).
 */
object ClientIds {
    val clientId: String?
        get() = AppPreferences.clientId

    val extras = Extras()

    class Extras {
        fun names(): List<String> = listOf("app", "ver")

        fun valueOf(name: String): String? = when (name) {
            "app" -> ContextHolder.context.packageName
            "ver" -> AppVersion.getVersionCode().toString()
            else -> null
        }
    }
}
