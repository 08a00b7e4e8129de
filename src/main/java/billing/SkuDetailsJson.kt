/*
 * Converts SkuDetails to and from JSON objects for the billing options. toJson writes all six
 * fields under their property names, and fromJson reads them back into the private Stored class.
 */
package billing

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keeps sku details in the billing options, so prices show before the store answers. */
object SkuDetailsJson {
    private class Stored(
        override val sku: String,
        override val price: String,
        override val originalPrice: String?,
        override val freeTrialMillis: Long,
        override val region: String,
        override val periodMillis: Long,
    ) : SkuDetails

    /** Null when the entry names no sku. */
    fun fromJson(json: JsonObject): SkuDetails? {
        // Only the sku is required. A missing price or region becomes "", a missing
        // freeTrialMillis or periodMillis becomes 0, and originalPrice is left as getString
        // returns it.
        val sku = JsonHelper.getString(json, "sku") ?: return null
        return Stored(
            sku,
            JsonHelper.getStringOrDefault(json, "price", ""),
            JsonHelper.getString(json, "originalPrice"),
            JsonHelper.getLongOrDefault(json, "freeTrialMillis", 0L),
            JsonHelper.getStringOrDefault(json, "region", ""),
            JsonHelper.getLongOrDefault(json, "periodMillis", 0L),
        )
    }

    fun toJson(details: SkuDetails): JsonObject = buildJsonObject {
        put("sku", details.sku)
        put("price", details.price)
        // A null originalPrice is written as a JSON null.
        put("originalPrice", details.originalPrice)
        put("freeTrialMillis", details.freeTrialMillis)
        put("region", details.region)
        put("periodMillis", details.periodMillis)
    }
}
