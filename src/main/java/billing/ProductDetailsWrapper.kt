/*
 * Adapts a Play Billing ProductDetails to the app's billinginfo interfaces, with one wrapper class
 * per level: product, subscription offer, pricing-phase container and single pricing phase. Data
 * flows downward, and each wrapper holds only its own native object. The offer and phase lists are
 * built on first access and then cached, so repeated calls return the same list instance. Scalar
 * values such as ids, currency code, micros and formatted price are read from the native object on
 * every call.
 */
package billing

import com.android.billingclient.api.ProductDetails
import billinginfo.PricingPhaseInfo
import billinginfo.PricingPhasesInfo
import billinginfo.ProductDetailsInfo
import billinginfo.SubscriptionOfferInfo

class ProductDetailsWrapper(val nativeDetails: ProductDetails) : ProductDetailsInfo {

    override val productId: String
        get() = nativeDetails.productId

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to getOffers still run
     * buildOffers only once.
     */
    private val lazyOffers by lazy { buildOffers() }

    override fun getOffers(): List<SubscriptionOfferInfo>? = lazyOffers

    private fun buildOffers(): List<SubscriptionOfferInfo>? {
        // A product with no subscription offer details gives null, not an empty list; an empty
        // native list gives an empty list.
        val list = nativeDetails.subscriptionOfferDetails ?: return null
        val outList = ArrayList<SubscriptionOfferInfo>()
        for (offerDetails in list) {
            outList.add(SubscriptionOfferWrapper(offerDetails))
        }
        return outList
    }

    class SubscriptionOfferWrapper(private val native: ProductDetails.SubscriptionOfferDetails) : SubscriptionOfferInfo {
        /**
         * The container wrapper is created once per offer, and its own phase list is also cached
         * lazily.
         */
        private val lazyPricingPhases by lazy {buildPricingPhases()}
        override val offerId: String?
            get() = native.offerId

        override fun getPricingPhases(): PricingPhasesInfo = lazyPricingPhases

        private fun buildPricingPhases(): PricingPhasesInfo {
            val pricingPhases = native.pricingPhases
            return PricingPhasesWrapper(pricingPhases)
        }
    }

    class PricingPhasesWrapper(private val native: ProductDetails.PricingPhases) : PricingPhasesInfo {
        private val lazyPricingPhases by lazy { buildPhases() }
        override fun getPricingPhases(): List<PricingPhaseInfo> = lazyPricingPhases

        /**
         * Phase order follows the native pricingPhaseList, so a free-trial or intro phase listed
         * first stays first.
         */
        private fun buildPhases(): List<PricingPhaseInfo> {
            val phaseList = native.pricingPhaseList
            val list = ArrayList<PricingPhaseInfo>()
            for (phase in phaseList) {
                list.add(PricingPhaseWrapper(phase))
            }
            return list
        }
    }

    class PricingPhaseWrapper(private val native: ProductDetails.PricingPhase) : PricingPhaseInfo {

        override val priceCurrencyCode: String
            get() = native.priceCurrencyCode

        /**
         * Amount in millionths of the currency unit, e.g. 1990000 micros is 1.99 in
         * priceCurrencyCode.
         */
        override val priceAmountMicros: Long
            get() = native.priceAmountMicros

        override fun getFormattedPrice(): String = native.formattedPrice

    }
}
