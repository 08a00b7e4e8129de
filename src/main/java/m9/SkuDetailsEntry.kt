package m9

import billing.SkuDetails

/** Reads the regular price of a store product in the older sku form. */
object SkuDetailsEntry {
    class PriceInfo(val price: String, val priceMicros: Long)

    @JvmStatic
    fun priceInfo(details: SkuDetails): PriceInfo? = PriceInfo(details.price, details.periodMillis)
}
