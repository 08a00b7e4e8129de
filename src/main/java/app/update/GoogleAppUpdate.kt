/*
 * Adapts the Play Core in-app update manager to the AppUpdate base. createInfoRequest returns a
 * request that queries update info through appUpdateManager. startUpdateFlow registers
 * installStateListener and launches the Play flow. The listener forwards each install status to
 * controller(). The listener is unregistered when the flow fails to start, on cancelUpdate, or
 * through removeListener.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import appupdate.AppUpdate
import appupdate.AppUpdateInfo
import appupdate.AppUpdateRequest
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import core.Core
import app.reporting.Crashlytics as ErrorReporter
import rs.core.log

class GoogleAppUpdate : AppUpdate() {
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(Core.getInstance().getContext())

    override fun completeUpdate(i: Int) {
        appUpdateManager.completeUpdate()
    }

    override fun removeListener() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun createInfoRequest(): AppUpdateRequest {
        return GoogleAppUpdateRequest(this)
    }

    override fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        appUpdateManager.registerListener(installStateListener)
        try {
            // Expects info produced by GoogleAppUpdateRequest; another type throws
            // ClassCastException, which this catch does not handle.
            val info = appUpdateInfo as GoogleAppUpdateInfo
            appUpdateManager.startUpdateFlowForResult(info.native, updateType, activity, requestCode)
        }
        catch (e: IntentSender.SendIntentException) {
            log("Exception...\n$e")
            ErrorReporter.logException(e)
            // Detaches the listener so a flow that never started leaves none registered.
            appUpdateManager.unregisterListener(installStateListener)
        }
    }

    override fun cancelUpdate() {
        // Sends status 20 to the controller through the same path as install statuses, then stops
        // listening.
        controller().onInstallStatus(20)
        appUpdateManager.unregisterListener(installStateListener)
    }

    /**
     * A property initializer, so it is set during construction, before any method can register it.
     */
    private val installStateListener = InstallStateUpdatedListener { installState: InstallState ->
        val status = installState.installStatus()
        log("GoogleAppUpdate.onStateUpdate(), state.status=$status")
        controller().onInstallStatus(status)
    }
}
