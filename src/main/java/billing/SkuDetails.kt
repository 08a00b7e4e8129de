package billing

/**
 * A product of the store with its prices: [price] is the regular one, [originalPrice] the first
 * period's when an introductory offer runs ("" or null otherwise). Amounts are in micros of the
 * currency [region].
 */
interface SkuDetails {
    val sku: String
    val price: String
    val originalPrice: String?
    val freeTrialMillis: Long
    val region: String
    val periodMillis: Long
}
