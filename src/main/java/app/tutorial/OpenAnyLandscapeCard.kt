/*
 * Card inviting the user to pick any landscape: the primary action opens the landscape organizer,
 * being seen sets a persisted flag and logs analytics, and dismissing completes the guide once
 * started.
 */
package app.tutorial

import app.reporting.Analytics
import app.localization.Localizer
import yo.core.options.UiSchemeController

class OpenAnyLandscapeCard(host: GuideController) : ActionCard(host) {
    init {
        card.setTitle(Localizer.translate("Open any landscape for free"))
        card.setBody(null)
        card.setButtonText(Localizer.translate("Select a landscape"))
        card.setId("open_any_landscape")
    }

    override fun onPrimaryAction() {
        this.host.window.openLandscapeOrganizerDefault()
    }

    override fun onSecondaryAction() {
        if (!started) return
        complete()
    }

    override fun onSeen() {
        // Callbacks for a card not currently shown are ignored.
        if (!card.isShown()) return
        UiSchemeController.setOpenAnyLandscapeSeen(true)
        Analytics.forwarder.logEvent("open_any_landscape_offered", null)
    }

}
