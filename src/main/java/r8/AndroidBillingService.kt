package r8

import android.content.Intent
import androidx.activity.ComponentActivity
import app.json.upload.JsonHelper
import billing.BillingService
import billing.ProductDetails
import billing.Purchase
import billing.SkuDetails
import billing.SkuType
import billinginfo.ProductDetailsInfo
import billinginfo.SkuDetailsInfo
import commerce.BillingController
import rs.core.task.Task2
import store.PurchaseWrapper

/**
 * The billing service of a store client on the device. It owns exactly the purchases the client
 * has verified; until the store answers, and when there is no store, it owns none.
 */
class AndroidBillingService(private val controller: BillingController) : BillingService(), IAndroidBillingService {
    private var initialized = false
    private var purchases: List<Purchase> = emptyList()

    private class InfoSkuDetails(info: SkuDetailsInfo) : SkuDetails {
        override val sku: String = info.sku
        override val price: String = info.price
        override val originalPrice: String? = info.introductoryPrice
        override val freeTrialMillis: Long = info.introductoryPriceAmountMicros
        override val region: String = info.priceCurrencyCode
        override val periodMillis: Long = info.priceAmountMicros
    }

    override fun initialize(restore: Boolean) {
        if (initialized) return
        initialized = true
        controller.updateEvent.add(::updatePurchases)
        controller.restorePurchases(restore)
    }

    private fun updatePurchases() {
        purchases = controller.inventory.mapNotNull { toPurchase(it) }
        onUpdate.dispatch()
    }

    private fun toPurchase(wrapper: PurchaseWrapper): Purchase? {
        val sku = wrapper.productId ?: return null
        val json = JsonHelper.parseJsonObjectSafe(wrapper.originalJson) ?: return null
        return Purchase(sku, JsonHelper.getString(json, "purchaseToken"), wrapper.signature, JsonHelper.getBoolean(json, "autoRenewing"))
    }

    private fun toProductDetails(info: ProductDetailsInfo) = ProductDetails(info.productId, info.getOffers()?.map { offer ->
        val phases = offer.getPricingPhases().getPricingPhases().map {
            ProductDetails.PricingPhase(it.getFormattedPrice(), it.priceAmountMicros, it.priceCurrencyCode)
        }
        ProductDetails.Offer(offer.offerId, ProductDetails.PricingPhases(phases))
    })

    override fun isReady(): Boolean = initialized

    /** Product details come only from a store that serves them. */
    override fun isProductDetailsSupported(): Boolean = controller.getProductDetailsList().isNotEmpty()

    override fun getPurchases(): List<Purchase> = purchases

    override fun getSkuDetails(): List<SkuDetails> = controller.getSkuDetailsList().map { InfoSkuDetails(it) }

    override fun getProductDetailsList(): List<ProductDetails> = controller.getProductDetailsList().map { toProductDetails(it) }

    override fun queryPurchases(restore: Boolean) = controller.restorePurchases(restore)

    /** The store client signs in with the device's account: there is no login wall. */
    override fun requestLoginState(callback: (Boolean) -> Unit) {
        callback(true)
    }

    override fun setLoginWallPassed(passed: Boolean) {
    }

    override fun setProductIds(ids: List<String>) {
        controller.productIds = ArrayList(ids)
    }

    override fun createSkuDetailsTask(silent: Boolean): Task2 =
        controller.querySubscriptionsTask(silent).also { task -> task.onFinishSignal.add { onUpdate.dispatch() } }

    override fun getSubscriptionPageUrl(sku: String): String = controller.getSubscriptionManagementUrl(sku)

    /** Buys the subscription, replacing the one the user has, if any. */
    fun startPurchase(activity: ComponentActivity, skuDetails: SkuDetails, requestCode: Int) {
        val oldToken = purchases.firstOrNull { it.isActive }?.token
        controller.purchase(activity, requestCode, skuDetails.sku, oldToken, SkuType.SUBSCRIPTION)
    }

    /** Buys [sku] of the [type], replacing the purchase of [oldToken] if there is one. */
    fun launchPurchase(activity: ComponentActivity, requestCode: Int, sku: String, oldToken: String?, type: String) {
        controller.purchase(activity, requestCode, sku, oldToken, type)
    }

    /** Hands the store's answer to a purchase flow to the store client. */
    fun handleActivityResult(data: Intent?) {
        if (data != null) controller.onIntentReceived(data)
    }
}
