/*
 * Shows an offer view announcing that the subscription is available, launched when the guide
 * starts. The button opens the subscription activity from the main fragment. Closing the offer
 * logs an analytics event and sets the seen flag only if the offer was actually shown. Disposing
 * the guide dismisses any offer still held.
 */
package app.guide

import android.text.SpannableStringBuilder
import app.landscape.MainFragment
import app.reporting.Analytics
import app.tutorial.TimedLaunchGuide
import dialogs.OfferView
import subscriptions.SubscriptionNavigator
import yo.core.options.UiSchemeController

class RuStoreSubscriptionGuide(controller: AndroidGuideController): TimedLaunchGuide(controller) {
    init {
        // Asks the base guide to launch this offer at start.
        launchOnStart = true
    }

    private var offerView: OfferView? = null

    private fun startStoreActivity(fragment: MainFragment) {
        val context = fragment.requireContext()
        fragment.startActivity(SubscriptionNavigator.createIntent(context,0))
    }

    private fun markOfferSeen(offer: OfferView) {
        // A close without the offer having been shown records nothing, so the offer counts as
        // unseen.
        if (offer.wasShown()) {
            Analytics.logEvent("ru_subscription_offer_seen", null)
            UiSchemeController.setRuSubscriptionOfferSeen(true)
        }
    }

    override fun doLaunch() {
        val fragment = (host as AndroidGuideController).mainFragment()
        val offer = host.window.nativeUi.createOffer()

        offer.setTitle("Подписка на YoWindow в RuStore заработала")
        val requestButtonLabel = "Подписаться"
        val builder: SpannableStringBuilder = SpannableStringBuilder()
        builder.append("Без рекламы. ")
        builder.append("Без ограничений.")
        offer.setMessage(builder)
        offer.setButtonText(requestButtonLabel)
        offer.setImageId("all_landscapes_available")
        offer.setOnButtonClick({ startStoreActivity(fragment) })
        offer.setOnClose { markOfferSeen(offer) }
        offer.show()

        offerView = offer
    }

    override fun onDisposed() {
        // Dismisses the stored offer; nothing happens if doLaunch never ran.
        this.offerView?.dismiss()
    }
}
