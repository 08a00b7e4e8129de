/*
 * Guide that logs an egg-hunt welcome event, then shows a card whose primary action completes the
 * guide and whose seen callback records the welcome as seen.
 */
package app.tutorial

import app.reporting.Analytics
import app.localization.Localizer

class EggHuntCard(host: GuideController) : TimedLaunchGuide(host) {
    override fun doLaunch() {
        val props = HashMap<String?, String?>()
        props.put("action", "welcome")
        Analytics.forwarder.logEvent("eggHunt", props)
        val card = this.host.window.nativeUi.newCard()
        card.setTitle(Localizer.translate("Easter egg hunt"))
        // The count is passed as a string and substituted for the {0} placeholder.
        val s = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", "16")
        card.setBody(s)
        card.setButtonText(Localizer.translate("Start"))
        card.setId("egg_hunt_welcome")
        card.setOnPrimaryAction {
            this.complete()
        }
        card.setOnSeen {
            // Only a card actually on screen counts as seen.
            if (card.isShown()) {
                this.host.window.glView.hud.eggHunt.state.setWelcomeSeen(true)
            }
        }
        card.show()
    }
}
