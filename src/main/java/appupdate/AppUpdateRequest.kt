package appupdate

import rs.core.task.Task2

/**
 * Asks the store for the update info; a successful request holds it in [info].
 */
abstract class AppUpdateRequest : Task2() {
    var info: AppUpdateInfo? = null
        private set

    protected fun finishWith(info: AppUpdateInfo) {
        this.info = info
    }
}
