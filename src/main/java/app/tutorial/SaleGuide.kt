package app.tutorial

/**
 * Shows the native sale screen on launch and completes the guide at once.
 */
class SaleGuide(host: GuideController) : TimedLaunchGuide(host) {
    override fun doLaunch() {
        window.nativeUi.showSale()
        complete()
    }
}
