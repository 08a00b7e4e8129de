package billinginfo

/** One offer of a subscription ("intro", a base plan, ...) and its pricing phases. */
interface SubscriptionOfferInfo {
    val offerId: String?

    fun getPricingPhases(): PricingPhasesInfo
}
