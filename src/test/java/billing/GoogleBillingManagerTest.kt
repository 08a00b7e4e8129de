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
    private val manager = GoogleBillingManager().apply { productIds = arrayListOf("unlimited_yearly") }
    private var updates = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun withNoStoreNothingIsOwnedAndProductsFailToLoad() {
        manager.updateEvent.add { updates++ }
        manager.restorePurchases(true)
        idle()
        assertTrue(manager.inventory.isEmpty())
        assertEquals(0, updates)

        val task = manager.querySubscriptionsTask(false)
        task.start()
        idle()
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertTrue(manager.getSkuDetailsList().isEmpty() && manager.getProductDetailsList().isEmpty())
    }

    @Test
    fun aPurchaseTheStoreDidNotSignIsNotOwned() {
        val json = """{"orderId":"GPA.1","productId":"unlimited_yearly","purchaseState":0,"purchaseToken":"t","acknowledged":true}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        manager.onPurchasesUpdated(ok, listOf(Purchase(json, "c2lnbmF0dXJl")))
        assertTrue(manager.inventory.isEmpty())
    }
}
