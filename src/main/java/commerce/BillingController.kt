package commerce

import android.content.Intent
import androidx.activity.ComponentActivity
import billinginfo.ProductDetailsInfo
import billinginfo.SkuDetailsInfo
import rs.core.event.EventQueue
import rs.core.task.Task2
import store.PurchaseWrapper

/**
 * The app's side of a store's billing client: the products it sells, the purchases the store
 * reports (verified) and the flows that buy them. [updateEvent] fires when the purchases are known.
 */
interface BillingController {
    var productIds: ArrayList<String>
    val updateEvent: EventQueue
    val inventory: MutableList<PurchaseWrapper>

    fun isPendingUpdate(): Boolean

    fun getSkuDetailsList(): MutableList<SkuDetailsInfo>

    fun getProductDetailsList(): MutableList<ProductDetailsInfo>

    /** Whether the store serves product details (subscription offers) rather than skus. */
    fun isSubsProductType(): Boolean

    fun checkBillingSupport(callback: (Boolean) -> Unit)

    fun getSubscriptionManagementUrl(skuId: String): String

    fun launchSubscriptionPurchase(activity: ComponentActivity, productDetails: ProductDetailsInfo, offerIndex: Int, oldPurchaseToken: String?)

    fun purchase(activity: ComponentActivity, requestCode: Int, skuId: String, oldPurchaseToken: String?, billingType: String)

    /** Loads the details of the subscription products. */
    fun querySubscriptionsTask(ignored: Boolean): Task2

    /** Asks the store for the purchases the user owns. */
    fun restorePurchases(restore: Boolean)

    fun onIntentSent(intent: Intent?)

    fun onIntentReceived(intent: Intent)
}
