/*
 * Card announcing the free weather map, with a preview image from the configured server host; its
 * primary action queues a radar button guide and being seen marks the feature.
 */
package app.tutorial

import app.reporting.Analytics
import config.AppComponents
import app.localization.Localizer
import yo.core.options.UiSchemeController

class RadarPreviewCard(host: GuideController) : ActionCard(host) {
    init {
        card.setTitle(Localizer.translate("Weather map is free now"))
        val s: String = Localizer.translate("See where rain and clouds are moving.")
        val s1 = Localizer.translate("No limits!")
        // Body is the two translated sentences joined by a space.
        card.setBody("$s $s1")
        card.setButtonText(Localizer.translate("Next"))
        card.setId("radar_preview")
        val host = AppComponents.getServerHost()
        card.setImage("http://$host/img/forever/radar_preview", "ru")
    }

    override fun onPrimaryAction() {
        // Adds a follow-up guide set to launch on start, rather than completing this card.
        val guide = RadarButtonGuide(this.host.window.geoBridge)
        guide.launchOnStart = true
        this.host.window.geoBridge.addGuide(guide)
    }

    override fun onSecondaryAction() {
        if (!this.started) return
        this.complete()
    }

    override fun onSeen() {
        if (!this.card.isShown()) return
        UiSchemeController.markSeen("unlimitedRadar")
        Analytics.forwarder.logEvent("unlimited_radar_seen", null)
    }
}
