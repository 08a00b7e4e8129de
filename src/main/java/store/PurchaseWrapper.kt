package store

/** A verified purchase from the store: its signed data, the signature and the product bought. */
class PurchaseWrapper(val originalJson: String, val signature: String) {
    var productId: String? = null
}
