package subscriptions

/**
 * One plan offered on the subscription screen. The card shows the title as its duration, the
 * price, the subtitle as its summary and, when the plan renews at another price, that price
 * crossed out.
 */
class ProductVariant(val period: BillingPeriod) {
    var title = ""
    var subtitle = ""
    var price = ""
    var renewPrice = ""
    var description = ""
    var isAvailable = false

    val durationText: String
        get() = title

    val priceText: String
        get() = price

    val summary: String
        get() = subtitle

    val oldPrice: String
        get() = if (renewPrice != price) renewPrice else ""

    override fun toString() = "ProductVariant($period, $price, available=$isAvailable)"
}
