/*
 * Runs a discovery guide that opens the landscape organizer and then the landscape screen, and
 * canShowGuide limits how often it may run. doLaunch starts a 10 s timer and queues
 * createOrganizer. When the organizer calls back, checkAndShowSteps stops the timer and opens the
 * screen with extras taken from the setters, unless the guide is disposed or the window is busy.
 * The guide completes from organizerListener on result 1, from onLandscapeOrganizerFinish, from
 * checkAndShowSteps, or after a timeout when no organizer exists.
 * UiSchemeController.discoveryCounter is shared state, advanced by refused checks and by finishes
 * more than 5 s after launch.
 */
package app.tutorial

import geometry.FloatMath
import geometry.Platform
import header.LandscapeOrganizer
import app.localization.Localizer
import app.reporting.Analytics
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.log
import yo.core.options.UiSchemeController
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeDiscoveryGuide(host: GuideController) : TimedLaunchGuide(host) {
    companion object {
        /**
         * The counter advances only on a refusal that passes the disabled/done check, and a true
         * result leaves it unchanged, so the same value keeps passing until onBeforeFinish
         * increments it.
         */
        fun canShowGuide(): Boolean {
            if (UiSchemeController.isGuidesDisabled() || UiSchemeController.isDiscoveryDone()) {
                return false
            }
            val count = UiSchemeController.discoveryCounter
            if (FloatMath.INSTANCE.isPowerOfTwoAboveOne(count)) {
                return true
            }
            UiSchemeController.discoveryCounter = UiSchemeController.discoveryCounter + 1
            return false
        }
    }

    /** Dispatched right before the landscape organizer is opened. */
    private var changeEvent = EventQueue()

    private var organizerFinished = false
    /** Set when the photo tip opens the guide. */
    var photoTipMode = false
    private var scrollToLandscapeId: String? = null
    private var scrollToMiddle = false
    private var galleryAndCameraDiscovery = false
    private var organizer: LandscapeOrganizer? = null
    /**
     * This value is copied into organizer.mode in createOrganizer, so it must be set before the
     * deferred creation runs.
     */
    private var organizerMode = 2
    /**
     * A null title becomes an empty string in createOrganizer.
     */
    private var landscapeTitle: String? = Localizer.translate("Landscape collection")

    private val organizerListener = object : EventListener<LandscapeOrganizer.FinishEvent> {
        override fun onEvent(value: LandscapeOrganizer.FinishEvent) {
            // The listener removes itself on its first event, so a later finish of the same
            // organizer is not handled here.
            value.organizer.finishSignal.remove(this)
            // Only result 1 counts as finished; any other result sets the flag false and does not
            // complete the guide here.
            setOrganizerFinished(value.result == 1)
            if (isOrganizerFinished()) {
                Platform.getThreadController().execute {
                    if (disposed) {
                        return@execute
                    }
                    complete()
                }
            }
        }
    }

    override fun doLaunch() {
        log("LandscapesDiscoveryGuide.launch()")
        // The timer covers the wait for the organizer, and checkAndShowSteps stops it once the
        // organizer calls back.
        restartTimer(10000L)
        window.threadController.execute {
            if (disposed) {
                return@execute
            }
            createOrganizer()
        }
    }

    fun getChangeEvent(): EventQueue = changeEvent

    fun isOrganizerFinished(): Boolean = organizerFinished

    fun setOrganizerMode(mode: Int) {
        organizerMode = mode
    }

    fun setOrganizerFinished(flag: Boolean) {
        organizerFinished = flag
    }

    fun setGalleryAndCameraDiscovery(flag: Boolean) {
        this.galleryAndCameraDiscovery = flag
    }

    fun setScrollToLandscapeId(id: String?) {
        this.scrollToLandscapeId = id
    }

    fun setScrollToMiddle(flag: Boolean) {
        this.scrollToMiddle = flag
    }

    fun setLandscapeTitle(text: String?) {
        this.landscapeTitle = text
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // Example: launch at 1000 and finish at 7000 gives 6000 > 5000, so the counter advances,
        // while a finish at 5500 or an unlaunched guide leaves it unchanged.
        if (isLaunched && Platform.getCurrentTime() - launchTime > 5000L) {
            UiSchemeController.discoveryCounter = UiSchemeController.discoveryCounter + 1
        }
    }

    override fun onTimedOut() {
        window.threadController.execute { this.tryDismissOrganizer() }
    }

    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        // flag is true when the result is not a gallery-and-camera discovery, so organizerFinished
        // is set only when this guide asked for that discovery and the result reports it.
        val flag = !result.isGalleryAndCameraButtonsDiscovery
        if (galleryAndCameraDiscovery && !flag) {
            organizerFinished = true
        }
        if (isStarted) {
            complete()
        }
    }

    private fun createOrganizer() {
        val host = windowContext
        val organizer = LandscapeOrganizer(host.view) {
            // The callback is posted to the platform thread instead of running checkAndShowSteps
            // inside the organizer's own call.
            Platform.getThreadController().execute { checkAndShowSteps() }
        }
        organizer.setTitle(landscapeTitle ?: "")
        organizer.mode = organizerMode
        organizer.finishSignal.add(organizerListener)
        organizer.start()
        this.organizer = organizer
    }

    private fun openLandscapeDiscovery() {
        val map = HashMap<String, Any?>()
        val landscapeId = scrollToLandscapeId
        if (landscapeId != null) {
            map.put("extra_scroll_to_landscape", landscapeId)
        }
        // Scroll-to-middle is always sent, even when false, while the other two extras are added
        // only when set.
        map.put("extra_scroll_to_middle", scrollToMiddle)
        if (galleryAndCameraDiscovery) {
            map.put("extra_gallery_and_camera_buttons_discovery", true)
        }
        // Listeners on changeEvent run before the analytics log and before the screen opens.
        changeEvent.dispatch()
        val params = HashMap<String?, String?>()
        params.put("name", "landscape_discovery_guide_open_landscape")
        Analytics.logEvent("action", params)

        window.openLandscapeOrganizer(null, map, ::onLandscapeOrganizerFinish)
    }

    private fun checkAndShowSteps() {
        // A disposed guide completes right away, before the timer is stopped.
        if (disposed) {
            complete()
            return
        }
        stopTimer()
        // A busy window ends the guide without opening the landscape screen.
        if (window.isBusy()) {
            complete()
            return
        }
        openLandscapeDiscovery()
    }

    private fun tryDismissOrganizer() {
        if (disposed) {
            return
        }
        val existing = organizer
        if (existing != null) {
            // When an organizer exists, no complete() call is made here; only the else branch
            // completes the guide directly.
            existing.finish()
        } else {
            Platform.getThreadController().execute { this.complete() }
        }
    }
}
