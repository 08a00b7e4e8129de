package billinginfo

/** One billing phase: its price in micros of its currency. */
interface PricingPhaseInfo {
    val priceCurrencyCode: String
    val priceAmountMicros: Long

    fun getFormattedPrice(): String
}
