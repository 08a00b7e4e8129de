package system

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system's settings screen of this app, where the user grants permissions. */
object AppSettings {
    fun createIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    fun open(activity: Activity) {
        activity.startActivity(createIntent(activity))
    }
}
