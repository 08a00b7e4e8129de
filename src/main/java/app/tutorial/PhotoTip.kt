/*
 * Runs the add-your-photo tutorial. A dialog offers to add a photo or be reminded later, and
 * accepting opens a LandscapeDiscoveryGuide bubble whose finish ends this guide. The negative
 * button and a finished organizer both go through skip, which stores a remind-later choice as
 * guide state 2 unless guides are blocked. complete is only called once the guide has started.
 */
package app.tutorial

import app.reporting.Analytics
import app.localization.Localizer
import geometry.Platform
import rs.core.event.EventListener
import rs.core.log
import yo.core.options.UiSchemeController as Options

class PhotoTip(host: GuideController) : TimedLaunchGuide(host) {
    private var remindLater = false
    private var currentBubble: LandscapeDiscoveryGuide? = null
    private val bubbleListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            val guide = data as Guide
            val bubble = checkNotNull(currentBubble)
            log("cancelled=" + bubble.isOrganizerFinished())
            // When the bubble reports that its organizer finished, the skip path runs first, so a
            // checked remind option is stored before completion.
            if (bubble.isOrganizerFinished()) {
                skip()
            }
            currentBubble = null
            if (!started) return
            complete()
        }
    }

    override fun doLaunch() {
        Platform.threadController().checkThread()
        Analytics.logEvent("photo_landscape_guide_launch", null)
        // The guide time for this key is set to -1 as soon as the guide launches, before the user
        // has answered the dialog.
        Options.setGuideTime("fenneRen", -1L)
        showDialog()
    }

    private fun skip() {
        log("skipped, remindMe=" + remindLater)
        // When guides are blocked, this returns before storing the remind state or completing.
        if (Options.isGuideBlocked()) return
        if (remindLater) {
            Options.setGuideState("fenneRen", 2)
        }
        if (!started) return
        complete()
    }

    private fun showDialog() {
        val dialog = host.window.nativeUi.createDialog()
        dialog.setTitle(Localizer.localize("Add your photo to YoWindow"))
        dialog.setPositiveText(Localizer.localize("Add"))
        dialog.setImageName("eiffel_tower")
        dialog.setCancelable(true)
        dialog.setRemindOptionShown(true)
        dialog.setNegativeText(Localizer.localize("Remind Me Later"))
        dialog.onPositive {
            showBubble()
        }
        dialog.onRemindChanged {
            // remindLater mirrors the checkbox on every toggle, so skip sees its last state.
            remindLater = dialog.isRemindChecked()
        }
        dialog.onNegative {
            skip()
        }
        dialog.show()
    }

    private fun showBubble() {
        Analytics.logEvent("photo_landscape_button_discovery", null)
        val bubble = LandscapeDiscoveryGuide(host)
        bubble.photoTipMode = true
        bubble.setLandscapeTitle(Localizer.localize("Add your photo to YoWindow"))
        bubble.setGalleryAndCameraDiscovery(true)
        bubble.setOrganizerMode(2)
        bubble.finishedEvent.subscribe(bubbleListener)
        currentBubble = bubble
        bubble.attachListeners()
    }
}
