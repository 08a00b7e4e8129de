package ads

import rs.core.event.EventSignal

/**
 * The user's consent to ads. No consent form can be shown in this build, so no consent to
 * personalized ads is ever given: ads may be requested, but only non-personalized ones.
 * changeEvent fires when the consent changes.
 */
class ConsentController {
    val changeEvent = EventSignal<ConsentController>()

    fun canRequestAds(): Boolean = true

    fun isPersonalizedAdsAllowed(): Boolean = false
}
