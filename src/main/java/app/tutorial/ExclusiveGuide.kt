/*
 * Launching shows the native exclusive screen and completes the guide at once. A static slot holds
 * the live instance and is freed on disposal; creating another while one is held is reported, not
 * refused.
 */
package app.tutorial

import app.reporting.Crashlytics as ErrorReporter

class ExclusiveGuide(host: GuideController) : TimedLaunchGuide(host) {
    companion object {
        private var instance: ExclusiveGuide? = null
    }

    init {
        if (instance != null) {
            val e = IllegalStateException("ourInstance is not null")
            ErrorReporter.recordException(e)
        }
        instance = this
    }

    override fun doLaunch() {
        window.nativeUi.showExclusive()
        complete()
    }

    override fun onDisposed() {
        super.onDisposed()
        instance = null
    }
}
