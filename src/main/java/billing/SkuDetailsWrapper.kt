/*
 * Exposes a legacy Play Billing SkuDetails through the SkuDetailsInfo interface, forwarding each
 * getter directly to the native object on every call without caching or conversion.
 */
package billing

import com.android.billingclient.api.SkuDetails
import billinginfo.SkuDetailsInfo

class SkuDetailsWrapper(val nativeDetails: SkuDetails) : SkuDetailsInfo {
    override fun getPriceCurrencyCode(): String = nativeDetails.priceCurrencyCode

    override fun getPriceAmountMicros(): Long = nativeDetails.priceAmountMicros

    override fun getSku(): String = nativeDetails.sku

    override fun getIntroductoryPrice(): String = nativeDetails.introductoryPrice

    override fun getIntroductoryPriceAmountMicros(): Long = nativeDetails.introductoryPriceAmountMicros

    override fun getPrice(): String = nativeDetails.price
}
