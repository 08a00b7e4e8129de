/*
 * Card offering one new landscape, titled with its manifest name; the primary action selects that
 * landscape and dismissing completes the guide once started.
 */
package app.tutorial

import app.reporting.Analytics
import app.localization.Localizer
import yo.core.options.UiSchemeController
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCard(host: GuideController, private val landscapeId: String, cardId: String?) : ActionCard(host) {
    /**
     * Defaults to the landscape id; used as the key for the seen flag and analytics, not for
     * selection.
     */
    var featureId: String = landscapeId

    init {
        card.setId(cardId)
        val info = LandscapeInfoCollection.get(landscapeId).manifest
        // Throws IllegalStateException if the manifest has no name.
        card.setTitle(Localizer.translate(checkNotNull(info.name)))
        card.setBody(Localizer.translate("New landscape"))
        card.setButtonText(Localizer.translate("Open"))
    }

    override fun onSeen() {
        if (this.card.isShown()) {
            UiSchemeController.markSeen(this.featureId)
            val properties = HashMap<String?, String?>()
            properties["featureId"] = this.featureId
            Analytics.forwarder.logEvent("new_landscape_offered", properties)
        }
    }
    override fun onPrimaryAction() {
        this.host.window.selectLocation(landscapeId, false)
    }
    override fun onSecondaryAction() {
        // Dismissing before the guide has started does nothing.
        if (this.started) {
            complete()
        }
    }

}
