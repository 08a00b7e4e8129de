/*
 * Card announcing moving water on photos; its primary action opens a fixed landscape and being
 * seen marks the feature and logs analytics.
 */
package app.tutorial

import app.reporting.Analytics
import app.localization.Localizer
import yo.core.options.UiSchemeController

class WaterPhotoCard(host: GuideController) : ActionCard(host) {
    init {
        card.setTitle(Localizer.translate("Water on photos is moving now!"))
        card.setBody(Localizer.translate("The waves reflect the actual wind speed"))
        card.setButtonText(Localizer.translate("Try"))
        card.setId("venice_water")
    }

    override fun onPrimaryAction() {
        // Opening the landscape is posted through the window's GL thread controller rather than
        // run inline.
        this.host.window.glThreadController.post {
            this.host.window.openLandscape("http://landscape.example/l/2544",false)
        }
    }

    override fun onSecondaryAction() {
        // Dismissing completes the guide only after it has started.
        if (!this.started) return
        this.complete()
    }

    override fun onSeen() {
        if (!card.isShown()) return
        UiSchemeController.markSeen("waterOnPhoto")
        Analytics.forwarder.logEvent("water_on_photo_seen", null)
    }
}
