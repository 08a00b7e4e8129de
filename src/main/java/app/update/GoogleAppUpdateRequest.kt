/*
 * Fetches update info asynchronously through the shared GoogleAppUpdate manager. On success it
 * wraps the result, passes it to finishWith and then calls done. On failure it reports a generic
 * localized error and discards the exception.
 */
package app.update

import appupdate.AppUpdateRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import app.localization.Localizer
import rs.core.RsError

class GoogleAppUpdateRequest(private val appUpdate: GoogleAppUpdate) : AppUpdateRequest() {

    override fun doStart() {
        appUpdate.appUpdateManager.getAppUpdateInfo().addOnSuccessListener { result: AppUpdateInfo ->
            finishWith(GoogleAppUpdateInfo(result))
            done()
        }.addOnFailureListener { e: Exception -> errorFinish(RsError("error", Localizer.localize("Error"))) }
    }
}
