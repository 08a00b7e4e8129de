package billing

/** A subscription product with its offers; each offer is billed in phases. */
class ProductDetails(val productId: String, val offers: List<Offer>?) {
    class Offer(val offerId: String?, val pricingPhases: PricingPhases)

    class PricingPhases(val phases: List<PricingPhase>)

    /** A price in [periodMillis] micros of [currencyCode]. */
    class PricingPhase(val formattedPrice: String, val periodMillis: Long, val currencyCode: String)

    companion object {
        /** The recurring phase of the product's first offer: its last one. */
        fun findPricingPhase(details: ProductDetails): PricingPhase? =
            details.offers?.firstOrNull()?.pricingPhases?.phases?.lastOrNull()
    }
}
