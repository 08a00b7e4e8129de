package billing

/** The kinds of product a purchase flow buys. */
object SkuType {
    const val SUBSCRIPTION = "subs"
    const val ONE_TIME = "inapp"
}
