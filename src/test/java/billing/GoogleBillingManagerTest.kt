/*
 * Tests the billing layer without a reachable store. With no store, the service still reports
 * ready, holds no purchases, fires no updates, and its product-details task finishes without
 * success. A second test feeds the manager a purchase whose signature does not verify and checks
 * that the inventory stays empty.
 */
package billing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleBillingManagerTest {
    /**
     * The manager tracks a single product id, which the purchase in the second test names.
     */
    private val manager = GoogleBillingManager().apply { productIds = arrayListOf("unlimited_yearly") }
    private var updates = 0

    /**
     * Runs the main looper's pending work, where the service's callbacks are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun withNoStoreTheServiceOwnsNothingAndItsProductsFailToLoad() {
        val service = r8.AndroidBillingService(manager)
        service.onUpdate.add { updates++ }
        // Initialization finishes as ready even though no store connects, with no purchases and no
        // update event.
        service.initialize(false)
        idle()
        assertTrue(service.isReady())
        assertTrue(service.getPurchases().isEmpty() && manager.inventory.isEmpty())
        assertEquals(0, updates)

        // Details are requested only after initialization, and the task reports failure instead of
        // hanging.
        val task = service.createSkuDetailsTask(false)
        task.start()
        idle()
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        // A failed load leaves both details and details support unset, and no purchases appear as
        // a side effect.
        assertFalse(service.hasSkuDetails() || service.isProductDetailsSupported())
        assertTrue(service.getPurchases().isEmpty())
    }

    @Test
    fun aPurchaseTheStoreDidNotSignIsNotOwned() {
        // The order JSON itself is well formed; only the signature passed alongside it is what
        // leaves the purchase unowned.
        val json = """{"orderId":"GPA.1","productId":"unlimited_yearly","purchaseState":0,"purchaseToken":"t","acknowledged":true}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // An OK response does not make the purchase owned; the inventory stays empty without a
        // verified signature.
        manager.onPurchasesUpdated(ok, listOf(Purchase(json, "c2lnbmF0dXJl")))
        assertTrue(manager.inventory.isEmpty())
    }
}
