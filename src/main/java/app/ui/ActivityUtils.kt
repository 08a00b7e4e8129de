/*
 * Kotlin extensions on Activity that change lock-screen behaviour and open URIs in another app.
 * Each lock-screen helper uses the Activity or KeyguardManager API on newer platform levels and
 * falls back to the deprecated window flag below them, so callers need no version checks.
 * openUriExternal sends a view intent and turns a missing handler into a translated toast plus an
 * error report.
 */
@file:JvmName("ActivityUtils")

package app.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.reporting.Crashlytics as ErrorReporter
import app.localization.Localizer

/**
 * Asks the system to dismiss the keyguard for this activity
 */
fun Activity.dismissKeyguard() {
    // From API 26 the keyguard manager is asked to dismiss with a null callback, so the outcome is
    // not observed here; older levels set the window flag.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val keyguardManager = getSystemService(Activity.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

/**
 * Clears the dismiss keyguard window flag
 */
fun Activity.restoreKeyguard() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.disableShowWhenLocked() {
    // Show-when-locked and turn-screen-on use the Activity setters from API 27 and the matching
    // window flags before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    } else @Suppress("DEPRECATION") window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
}

fun Activity.enableShowWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    } else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
}

fun Activity.disableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    } else @Suppress("DEPRECATION") window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
}

fun Activity.enableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    } else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
}

/**
 * Opens the URI in an external app
 * If no app can handle it, shows an error toast
 *
 * @param uri URI that needs opening
 */
fun Activity.openUriExternal(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException is caught, which is thrown when no installed app handles the
    // intent; any other exception propagates to the caller.
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        ErrorReporter.forwarder.report(e)
    }
}
