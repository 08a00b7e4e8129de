/*
 * Requests permissions under one fixed request code, remembering the rationale and settings intent
 * so the result handler can reuse them when a denial needs the settings screen.
 */
package permission

import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.localization.Localizer

/**
 * Asks a fragment's user for permissions. Where the system advises it, the rationale comes
 * first; a refusal the system will no longer ask about offers the settings screen instead.
 */
class PermissionRequester(private val fragment: Fragment) {
    private var rationale: String? = null
    private var settingsAction: Intent? = null

    fun requestPermissions(rationale: String?, permissions: Array<String>, settingsAction: Intent) {
        val context = fragment.requireContext()
        // Nothing to ask when every permission is held; the stored rationale and settings intent
        // stay as they were.
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) return
        // Kept for onRequestPermissionsResult, which shows this rationale text beside the settings
        // button.
        this.rationale = rationale
        this.settingsAction = settingsAction
        // The dialog shows only when a rationale is given and the system advises one for at least
        // one permission; OK then makes the request, Cancel makes none.
        @Suppress("DEPRECATION")
        if (rationale != null && permissions.any { fragment.shouldShowRequestPermissionRationale(it) }) {
            AlertDialog.Builder(context).setMessage(rationale)
                .setPositiveButton(Localizer.get("OK")) { _, _ -> fragment.requestPermissions(permissions, REQUEST_CODE) }
                .setNegativeButton(Localizer.get("Cancel"), null)
                .show()
            return
        }
        // No rationale given or none advised: ask straight away.
        @Suppress("DEPRECATION")
        fragment.requestPermissions(permissions, REQUEST_CODE)
    }

    fun isOwnRequestCode(requestCode: Int): Boolean = requestCode == REQUEST_CODE

    /**
     * requestCode is not checked here; callers filter with isOwnRequestCode first.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Empty results come from an interrupted request; all granted needs nothing more.
        if (grantResults.isEmpty() || grantResults.all { it == PackageManager.PERMISSION_GRANTED }) return
        // While the system would still explain, the user can be asked again, so settings are not
        // offered.
        @Suppress("DEPRECATION")
        if (permissions.any { fragment.shouldShowRequestPermissionRationale(it) }) return
        val action = settingsAction ?: return
        // The message is the stored rationale, which may be null.
        AlertDialog.Builder(fragment.requireContext()).setMessage(rationale)
            .setPositiveButton(Localizer.get("Settings")) { _, _ -> fragment.startActivity(action) }
            .setNegativeButton(Localizer.get("Cancel"), null)
            .show()
    }

    companion object {
        private const val REQUEST_CODE = 21
    }
}
