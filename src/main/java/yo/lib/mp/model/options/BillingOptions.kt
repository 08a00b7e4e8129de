/*
 * Stores the billing model's state inside the options tree: reading and writing under "billing"
 * are both handed straight to YoModel.billingModel, which owns the JSON layout.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup
import yo.lib.mp.model.YoModel

/** The billing model's state (subscription, products), kept under "billing". */
object BillingOptions : OptionGroup("billing") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }
}
