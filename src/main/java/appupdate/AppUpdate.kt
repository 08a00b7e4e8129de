package appupdate

import android.app.Activity

/**
 * A store's in-app update: it asks for the update info, runs the store's update flow and reports
 * the install status to its [AppUpdateController].
 */
abstract class AppUpdate {
    private var controller: AppUpdateController? = null

    fun controller(): AppUpdateController = checkNotNull(controller) { "AppUpdate has no controller" }

    internal fun attach(controller: AppUpdateController) {
        this.controller = controller
    }

    abstract fun createInfoRequest(): AppUpdateRequest

    abstract fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int)

    abstract fun completeUpdate(i: Int)

    abstract fun cancelUpdate()

    abstract fun removeListener()
}
