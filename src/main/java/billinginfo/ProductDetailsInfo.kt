package billinginfo

/** A subscription product of the store, with its offers; null offers for a one-time product. */
interface ProductDetailsInfo {
    val productId: String

    fun getOffers(): List<SubscriptionOfferInfo>?
}
