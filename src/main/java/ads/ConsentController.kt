package ads

import rs.core.event.EventSignal
import rs.core.task.Task2

/**
 * The user's consent to ads. No consent form can be shown in this build, so no consent to
 * personalized ads is ever given: ads may be requested, but only non-personalized ones.
 * changeEvent fires when the consent changes.
 */
class ConsentController {
    val changeEvent = EventSignal<ConsentController>()

    fun canRequestAds(): Boolean = true

    fun isPersonalizedAdsAllowed(): Boolean = false

    /** Asks for consent where a form is needed; with no form to show, the task is done at once. */
    fun createConsentTask(): Task2 = object : Task2() {
        override fun doStart() {
            done()
        }
    }
}
