/*
 * Keeps a LandscapeWindow's banner controller in step with the window. bind pushes the current
 * orientation, stopped, openable, extra-visibility and paused states, starts the controller and
 * subscribes to the window's events. unbind reverses these steps and disposes the controller. Show
 * and hide events both recompute the paused state from hasNativeWindows.
 */
package ui.banner

import app.window.LandscapeWindow

class WindowBannerBridge(
    private val window: LandscapeWindow
) {
    private val bannerController = window.bannerController
    private var closing = false
    private var started = false
    private var extraHidden = false
    /**
     * Handlers are kept in fields so unbind removes the same function instances that bind added.
     */
    private val adClickedHandler: () -> Unit = {
        window.navigator.openAd()
    }

    private val stopHandler: () -> Unit = {
        bannerController.isWindowStopped = true
    }

    private val resumeHandler: () -> Unit = {
        bannerController.isWindowStopped = false
    }

    /**
     * Hide and show both re-check native windows rather than setting a fixed value.
     */
    private val pauseWhenHidden: () -> Unit = { updateWindowPaused() }

    private val pauseWhenShown: () -> Unit = { updateWindowPaused() }

    private val orientationHandler: () -> Unit = {
        val portrait = window.onCheckReady()
        bannerController.isPortraitOrientation = portrait
    }

    /**
     * If bind never ran or unbind already ran, this returns early, so repeated calls do nothing.
     */
    fun unbind() {
        closing = true
        if (!started) return
        started = false
        bannerController.onAdClicked.removeListener(adClickedHandler)
        bannerController.dispose()
        window.resumeEvent.removeListener(resumeHandler)
        window.stopEvent.removeListener(stopHandler)
        window.hideEvent.removeListener(pauseWhenHidden)
        window.showEvent.removeListener(pauseWhenShown)
        window.orientationEvent.removeListener(orientationHandler)
        closing = true
    }

    /**
     * Only stored here; it reaches the controller at the next bind.
     */
    fun setExtraHidden(hidden: Boolean) {
        extraHidden = hidden
    }

    fun bind() {
        started = true
        bannerController.isPortraitOrientation = window.onCheckReady()
        bannerController.onAdClicked.addListener(adClickedHandler)
        bannerController.isWindowStopped = !window.isStarted
        bannerController.canOpenWindow = window.pauseLevel != 2
        bannerController.isVisibleExtra = !extraHidden
        bannerController.start()
        window.resumeEvent.addListener(resumeHandler)
        window.stopEvent.addListener(stopHandler)
        window.hideEvent.addListener(pauseWhenHidden)
        window.showEvent.addListener(pauseWhenShown)
        window.orientationEvent.addListener(orientationHandler)
        // Sets the initial paused state, which show and hide events update afterwards.
        updateWindowPaused()
    }

    private fun updateWindowPaused() {
        bannerController.isWindowPaused = window.hasNativeWindows()
    }
}
