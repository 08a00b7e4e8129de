/*
 * Writes a yearly purchase to JSON once without a signature and once with one, and reads each into
 * a BillingModel. Without a signature the model reports no subscription and no purchase. With a
 * signature it reports the subscription and keeps the purchase's sku.
 */
package yo.lib.mp.model.billing

import billing.Purchase
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingModelTest {
    /**
     * Serializes the purchase into a map through its own writeJson, then wraps the map as the
     * JsonObject that readJson takes.
     */
    private fun stored(signature: String?): JsonObject {
        val map = HashMap<String, JsonElement>()
        Purchase("unlimited_yearly", "token", signature, true).writeJson(map)
        return JsonObject(map)
    }

    @Test
    fun aStoredSubscriptionCountsOnlyWithItsSignature() {
        val model = BillingModel()
        model.readJson(stored(null))
        assertFalse(model.isUnlimitedSubscribed)
        assertNull(model.purchase)

        // The same model reads again, so this read must replace the state left by the first one.
        model.readJson(stored("signature"))
        assertTrue(model.isUnlimitedSubscribed)
        assertEquals("unlimited_yearly", model.purchase?.sku)
    }
}
