package appupdate

import android.app.Activity
import rs.core.RsError
import rs.core.log

/**
 * Runs one update session at a time: asks for the update info, starts the store's flow when an
 * update of the wanted type is available, installs a downloaded update and ends the session with
 * null (installed) or an error. An error with id "tryAgain" means the same release may be offered
 * again later.
 */
class AppUpdateController(private val activity: Activity, private val appUpdate: AppUpdate) {
    private var callback: ((Exception?) -> Unit)? = null

    init {
        appUpdate.attach(this)
    }

    val isRunning: Boolean
        get() = callback != null

    fun startUpdate(updateType: Int, callback: (Exception?) -> Unit) {
        if (isRunning) return
        this.callback = callback
        val request = appUpdate.createInfoRequest()
        request.onFinishCallbackFun = {
            val info = request.info
            when {
                request.error != null -> endSession(RsError("tryAgain", request.error!!.message))
                info == null || info.updateAvailability != UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(updateType) ->
                    endSession(RsError("noUpdate", "No update available"))
                else -> appUpdate.startUpdateFlow(info, updateType, activity, REQUEST_CODE)
            }
        }
        request.start()
    }

    /** The store's flow came back: anything but OK means the user declined the update. */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK && isRunning) {
            appUpdate.cancelUpdate()
        }
    }

    fun onInstallStatus(status: Int) {
        log("AppUpdateController.onInstallStatus(), status=$status")
        when (status) {
            DOWNLOADED -> appUpdate.completeUpdate(status)
            INSTALLED -> endSession(null)
            FAILED -> endSession(RsError("tryAgain", "Update failed"))
            CANCELED, CANCELED_BY_USER -> endSession(RsError("cancelled", "Update cancelled"))
        }
    }

    private fun endSession(error: Exception?) {
        val callback = callback ?: return
        this.callback = null
        appUpdate.removeListener()
        callback(error)
    }

    companion object {
        const val REQUEST_CODE = 17
        private const val UPDATE_AVAILABLE = 2
        private const val INSTALLED = 4
        private const val FAILED = 5
        private const val CANCELED = 6
        private const val DOWNLOADED = 11
        private const val CANCELED_BY_USER = 20
    }
}
