package m9

/** A store product with its regular price: [priceAmountMicros] micros of the currency. */
class SkuInfo(val sku: String, val price: String, val priceAmountMicros: Long)
