/*
 * Connects to the Play Billing client, queries owned purchases and product or SKU details,
 * launches purchase flows and turns verified, purchased results into the inventory list. Any call
 * that needs a connection goes through startSetup or runWhenReady, which queue callbacks until a
 * single startConnection finishes and then run them with its response code. Purchase queries end
 * in onPurchasesUpdated, which checks each signature, acknowledges unacknowledged purchases,
 * appends PurchaseWrapper entries to inventory and dispatches updateEvent. Product lookups run as
 * a ProductQueryTask that picks the ProductDetails or SkuDetails query by isSubsProductType and
 * merges the results into the detail lists by id. Several listeners post their work through
 * Platform.getThread() before they touch the shared lists.
 */
package billing

import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import app.reporting.Crashlytics as CrashReporter
import application.AppHolder
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import commerce.BillingController
import geometry.AppContext
import geometry.Platform
import java.io.IOException
import app.localization.Localizer
import rs.core.RsError
import rs.core.event.EventQueue
import rs.core.task.Task2
import billinginfo.ProductDetailsInfo as ProductDetailsItem
import store.PurchaseWrapper
import billinginfo.SkuDetailsInfo as SkuDetailsItem
import store.SkuLookup

class GoogleBillingManager : PurchasesUpdatedListener, BillingController {
    companion object {
        // Public key used to verify purchase signatures.
        private const val BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlbSvg9dJUHkG+BgUDfDyMcJYVkiMG/nJnbN0anqB7gu9sOIPlklBZ1/jldtKTnLbOwpAdiiT9cjyV7qyKVKox+sW5w1stWKv1tdUfEQvViix4oZs4PiJELZSigu7P3BGPcPcHOt5b2cg5nTdUmbkAr+rLoqaEBfF5PlzRm9+LnGFPn5iF/6xTuzZ6QUsXEjKvNPmuxUPi4fX8C6epr/Tzny+mrrwCIVBXVVLIsd1GqcK3826mq+OwXp8KydOjt94wtjdnTNhATgsaf94cwXKYc5oE0GsfnNVpyFA/b35irDUdpxpt7mofFAnPQJHaxJUSVQm1bcCIzhUH3uv3MsYhQIDAQAB"
    }

    init {
        Log.d("GoogleBillingManager", "Creating Billing client.")
    }

    /**
     * Must be assigned before querySubscriptionsTask is called, because that call reads it at
     * once; reading it unassigned throws UninitializedPropertyAccessException.
     */
    override lateinit var productIds: ArrayList<String>

    /**
     * Dispatched at the end of every onPurchasesUpdated call whose response code is OK, even when
     * no purchase was added to inventory.
     */
    override val updateEvent: EventQueue = EventQueue()
    /**
     * Filled only by onPurchasesUpdated and cleared only by handleQueryResult; entries are
     * appended with no duplicate check.
     */
    override val inventory: MutableList<PurchaseWrapper> = mutableListOf()
    /**
     * Collects the results of both the in-app and the subscription queries, and is passed as a
     * whole to onPurchasesUpdated.
     */
    val queriedPurchases = mutableListOf<Purchase>()

    /**
     * Callbacks waiting for the connection. After setup finishes, this is replaced with a new list
     * so each queued callback runs once.
     */
    private var pendingSetupCallbacks = ArrayList<SetupCallback>()
    /**
     * Allows only one startConnection call at a time; it is reset in onBillingSetupFinished.
     */
    private var connecting = false
    /**
     * Registers this object as the PurchasesUpdatedListener, so the results of a launched billing
     * flow arrive at onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(AppHolder.getInstance().getContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()

    fun interface SetupCallback {
        fun onSetupFinished(responseCode: Int)
    }

    /**
     * Runs the wrapped work only on OK. Any other code drops the work silently, so a runWhenReady
     * call does nothing when the connection fails.
     */
    class RunnableSetupCallback(private val runnable: Runnable) : SetupCallback {
        override fun onSetupFinished(responseCode: Int) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                runnable.run()
            }
        }
    }

    private var setupResponseCode = -1

    private val setupListener = object : BillingClientStateListener {
        // Resets connecting before it runs the callbacks. Every queued callback receives the same
        // response code, whether or not it is OK.
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            connecting = false
            Log.d("GoogleBillingManager", "Setup finished. Response code: $responseCode, debugMessage: $debugMessage")
            setupResponseCode = responseCode
            // The size is read once, so only callbacks queued before the loop starts are run here.
            val size = pendingSetupCallbacks.size
            for (i in 0 until size) {
                checkNotNull(pendingSetupCallbacks[i]).onSetupFinished(responseCode)
            }
            pendingSetupCallbacks = ArrayList()
        }

        override fun onBillingServiceDisconnected() {
        }
    }

    /**
     * Runs the work synchronously when the client is already connected. Otherwise the work waits
     * for setup and runs only if setup returns OK.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (billingClient.isReady) {
            runnable.run()
        } else {
            startSetup(RunnableSetupCallback(runnable))
        }
    }

    /**
     * Handles three cases: connected, so the callback gets OK at once; already connecting, so the
     * callback is queued and joins the connection in progress; idle, so it is queued and a
     * connection starts. For example, two calls before setup finishes add two callbacks, but only
     * the first calls startConnection, and both callbacks fire from onBillingSetupFinished.
     */
    private fun startSetup(callback: SetupCallback) {
        Log.d("GoogleBillingManager", "Starting setup.")
        if (billingClient.isReady) {
            callback.onSetupFinished(BillingClient.BillingResponseCode.OK)
            return
        }
        pendingSetupCallbacks.add(callback)
        if (connecting) return
        connecting = true
        billingClient.startConnection(setupListener)
    }

    override fun isPendingUpdate(): Boolean = pendingUpdate

    /**
     * Returns the backing list itself, so callers see later merges from ProductQueryTask.
     */
    override fun getSkuDetailsList(): MutableList<SkuDetailsItem> = @Suppress("UNCHECKED_CAST") (mySkuDetailsList)
    override fun getProductDetailsList(): MutableList<ProductDetailsItem> = @Suppress("UNCHECKED_CAST") (myProductDetailsList)


    @Suppress("deprecation")
    private var pendingUpdate = false
    private val myProductDetailsList = mutableListOf<ProductDetailsItem>()
    private val mySkuDetailsList = mutableListOf<SkuDetailsItem>()
    /**
     * Recorded once when the manager is created, so the elapsed times logged by the purchase
     * listeners are measured from construction, not from the start of each query.
     */
    val queryStartTime = Platform.currentTimeMs()

    /**
     * With isSubsProductType true, one SUBS query goes straight to subsPurchasesListener.
     * Otherwise the INAPP query runs first, and its listener may chain the SUBS query.
     */
    private fun queryPurchases() {
        if (isSubsProductType()) {
            val query = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(query, subsPurchasesListener)
        } else {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, inAppPurchasesListener)
        }
    }

    /**
     * Appends the in-app purchases before it checks the response code. On OK with subscriptions
     * supported, it starts the SUBS query, and subsPurchasesListener processes the combined list.
     * Without subscription support, handleQueryResult processes the in-app purchases alone.
     */
    private val inAppPurchasesListener: PurchasesResponseListener = PurchasesResponseListener { resultCode, purchases ->
        Log.i("GoogleBillingManager", "Querying purchases elapsed time: ${Platform.currentTimeMs() - queryStartTime}ms")
        // Posted ahead of the handleQueryResult post below, so the purchases are in
        // queriedPurchases before that handler reads the list.
        Platform.getThread().post { queriedPurchases.addAll(purchases) }

        if (resultCode.responseCode != BillingClient.BillingResponseCode.OK) return@PurchasesResponseListener

        // if subs are supported, then we need to do ANOTHER query for subs,
        // and only then do we work with the results
        if (areSubscriptionsSupported2()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, subsPurchasesListener)
            return@PurchasesResponseListener
        } else {
            Platform.getThread().post { handleQueryResult(resultCode) }
        }
    }

    /**
     * On OK, adds the subscription purchases and sends the whole accumulated list to
     * onPurchasesUpdated. SERVICE_DISCONNECTED is dropped silently. Any other error is reported to
     * CrashReporter with its response code and the elapsed time.
     */
    private val subsPurchasesListener = PurchasesResponseListener { billingResult, purchases ->
        Log.i("GoogleBillingManager", "Querying subscriptions result code: ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Platform.getThread().post {
                queriedPurchases.addAll(purchases)
                onPurchasesUpdated(billingResult, queriedPurchases)
            }
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.e("GoogleBillingManager", "Got an error response trying to query subscription purchases")
            CrashReporter.setIntKey("responseCode", billingResult.responseCode)
            CrashReporter.setStringKey("Purchases and subscriptions elapsed time", (Platform.currentTimeMs() - queryStartTime).toString() + "ms")
            CrashReporter.recordException(RuntimeException("Got an error response trying to query subscription purchases"))
        }
    }

    /**
     * Clears inventory first, so onPurchasesUpdated rebuilds it from queriedPurchases.
     */
    private fun handleQueryResult(result: BillingResult) {
        Log.d("GoogleBillingManager", "Query inventory was successful.")
        inventory.clear()
        onPurchasesUpdated(result, queriedPurchases)
    }

    /**
     * Checks if subscriptions are supported for current client
     *
     *
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    fun areSubscriptionsSupported2(): Boolean {
        // Runs a synchronous feature check. Any non-OK code counts as unsupported.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val responseCode = billingResult.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("GoogleBillingManager", "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Checks whether the ProductDetails API is supported on this device.
     */
    override fun isSubsProductType(): Boolean {
        // Checks support for the feature string exactly as written. check throws
        // IllegalStateException when the response code is -1. The method returns true only for OK.
        val result = billingClient.isFeatureSupported("fff")
        val resultCode = result.responseCode
        check(resultCode != -1)
        val rc = resultCode == BillingClient.BillingResponseCode.OK
        return rc
    }


    /**
     * Always calls back synchronously with false, whatever the client's state.
     */
    override fun checkBillingSupport(callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    /**
     * Puts skuId and the app's package name into the query parameters of the subscriptions page
     * address.
     */
    override fun getSubscriptionManagementUrl(skuId: String): String {
        return "https://play.google.com/store/account/subscriptions?sku=$skuId&package=${AppContext.getContext().packageName}"
    }

    // The acknowledge result is ignored.
    private fun ignoreAcknowledgeResult(billingResult: BillingResult) {
    }

    /**
     * Upserts by productId. For example, with a list of A and B and an incoming list of B' and C,
     * the result is A, B', C, where B' takes B's index 1. A null list does nothing.
     */
    private fun mergeProductDetails(list: List<ProductDetails>?) {
        if (list == null) return
        for (details in list) {
            val item: ProductDetailsItem = ProductDetailsWrapper(details)
            val productId = item.productId
            val ps = myProductDetailsList
            val e = ps.withIndex().firstOrNull { it.value.productId == productId }
            if (e != null) {
                myProductDetailsList[e.index] = item
            } else {
                myProductDetailsList += item
            }
        }
    }

    /**
     * Uses the same upsert as mergeProductDetails but is keyed by sku, where SkuLookup.indexOf
     * returns -1 when the sku is absent.
     */
    private fun mergeSkuDetails(list: List<SkuDetails>?) {
        if (list == null) return
        for (details in list) {
            val item: SkuDetailsItem = SkuDetailsWrapper(details)
            val sku = item.sku
            val index = SkuLookup.indexOf(mySkuDetailsList, sku)

            if (index != -1) {
                mySkuDetailsList[index] = item
            } else {
                mySkuDetailsList += item
            }
        }
    }

    /**
     * Launches the billing flow for the given subscription offer.
     */
    override fun launchSubscriptionPurchase(activity: ComponentActivity, productDetails: ProductDetailsItem, offerIndex: Int, oldPurchaseToken: String?) {
        // Needs a ProductDetailsWrapper, or the cast throws ClassCastException. offerIndex must be
        // a valid index into the offer list. A missing list or a null token makes checkNotNull
        // throw IllegalStateException.
        val details = (productDetails as ProductDetailsWrapper).nativeDetails
        val token = checkNotNull(details.subscriptionOfferDetails?.get(offerIndex)?.offerToken)

        val productDetailsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                        .setOfferToken(token)
                        .build()
        )
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList).apply {
            // A non-null old token turns the flow into a replacement of that subscription, charged
            // at once at a prorated price.
            if (oldPurchaseToken != null) {
                val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams

                        .newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                        .build()
                setSubscriptionUpdateParams(subscriptionUpdateParams)
            }
        }.build()
        // The parameters are built before any connection exists. The launch waits for setup, and
        // if setup fails, nothing is launched or reported.
        runWhenReady {
            val responseCode = billingClient.launchBillingFlow(activity, params).responseCode
            // This reports only a failure to start the flow. The user's actual purchase result
            // arrives later through onPurchasesUpdated.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                CrashReporter.setIntKey("responseCode", responseCode)
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    CrashReporter.setStringKey("cause", "item already owned")
                }
                CrashReporter.recordException(IllegalStateException("launchBillingFlow failed"))
            }
        }
    }

    /**
     * Looks up the SKU only after the connection is ready. The SKU must already have been merged
     * by querySkuDetails, otherwise this throws IllegalStateException from inside the deferred
     * runnable.
     */
    override fun purchase(activity: ComponentActivity, requestCode: Int, skuId: String, oldPurchaseToken: String?, billingType: String) {
        runWhenReady {
            Log.d("GoogleBillingManager", "Launching in-app purchase flow. Replace old SKU? ")
            val index = SkuLookup.indexOf(mySkuDetailsList, skuId)

            if (index == -1) {
                CrashReporter.setStringKey("skuId", skuId)
                CrashReporter.setStringKey("mySkuDetailsList", mySkuDetailsList.toString())

                throw IllegalStateException("skuId not found in mySkuDetailsList")
            }

            // Needs a SkuDetailsWrapper, or the cast throws ClassCastException.
            val details = (mySkuDetailsList[index] as SkuDetailsWrapper).nativeDetails
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).apply {
                if (oldPurchaseToken != null) {
                    val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams

                            .newBuilder()
                            .setOldSkuPurchaseToken(oldPurchaseToken)
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                            .build()
                    setSubscriptionUpdateParams(subscriptionUpdateParams)
                }
            }.build()

            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                CrashReporter.setIntKey("responseCode", responseCode)
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    CrashReporter.setStringKey("cause", "item already owned")
                }
                CrashReporter.recordException(IllegalStateException("launchBillingFlow failed"))
            }
        }
    }

    /**
     * Returns a task that queries the subscription product details.
     */
    override fun querySubscriptionsTask(ignored: Boolean): Task2 {
        // Builds a new task on each call and copies the reference to productIds now. The
        // connection and the query start only when the task runs doStart.
        return ProductQueryTask(this, BillingClient.ProductType.SUBS, productIds)
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private fun verifySignature(originalJson: String, signature: String): Boolean {
        // Throws when the key still holds the placeholder text. An IOException from the verifier
        // yields false, so that purchase is treated as having a bad signature. Other exceptions
        // propagate.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY")
        }
        return try {
            SignatureVerifier.verify(BASE_64_ENCODED_PUBLIC_KEY, originalJson, signature)
        } catch (e: IOException) {
            Log.e("GoogleBillingManager", "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * Callback that notifies when a new purchase is represented by the Purchase. If the purchase
     * is already acknowledged, we don't have to do anything.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Called by the billing client after a purchase flow and by both purchase query paths. A
        // non-OK code returns before updateEvent is dispatched, so a cancellation or an error does
        // not notify listeners.
        val responseCode = billingResult.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i("GoogleBillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            } else {
                Log.w("GoogleBillingManager", "onPurchasesUpdated() got unknown resultCode: $responseCode")
            }
            return
        }
        purchases?.forEach { nativePurchase ->
            if (!verifySignature(nativePurchase.originalJson, nativePurchase.signature)) {
                Log.i("GoogleBillingManager", "Got a nativePurchase: ${nativePurchase.orderId}; but signature is bad. Skipped.")
                CrashReporter.setStringKey("sku", nativePurchase.skus[0])
                CrashReporter.setStringKey("orderId", nativePurchase.orderId)
                CrashReporter.recordException(SecurityException("Signature is bad"))
            } else {
                Log.d("GoogleBillingManager", "Got a verified purchase: ${nativePurchase.orderId}")
                // Purchases that are pending or in any other non-PURCHASED state get no
                // acknowledgement and no inventory entry.
                if (nativePurchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    return@forEach
                }
                // The acknowledgement runs asynchronously and its result is dropped, so the
                // purchase is added to inventory whatever the acknowledgement's outcome.
                if (!nativePurchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(nativePurchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(params) { ignoreAcknowledgeResult(it) }
                }


                inventory.add(PurchaseWrapper(nativePurchase.originalJson, nativePurchase.signature).also { purchaseWrapper ->
                    val products = nativePurchase.products
                    // Records only the first product id, so a purchase that covers several
                    // products is stored under the first one.
                    purchaseWrapper.productId = products.first()

                })
            }
        }

        updateEvent.dispatch()
    }


    /**
     * Connects if needed and runs queryPurchases only when setup returns OK; a failure is not
     * reported to the caller.
     */
    override fun restorePurchases(restore: Boolean) {

        startSetup(object : SetupCallback {
            override fun onSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }
        })
    }

    override fun onIntentSent(intent: Intent?) {}

    override fun onIntentReceived(intent: Intent) {}

    /**
     * A Task2 that connects in doStart, then queries details for productsList and merges them into
     * the manager's lists. It ends with done, or with errorFinish carrying an RsError. Results are
     * posted through Platform.getThread(), and a cancelled task ignores them.
     */
    private class ProductQueryTask(private val manager: GoogleBillingManager, private val itemType: String, private val productsList: List<String>) : Task2() {
        /**
         * When the task is cancelled, this does nothing. On OK, it picks the ProductDetails path
         * if isSubsProductType is true and the SKU path otherwise. On any other code, it finishes
         * with a "noConnection" error unless the task has already finished.
         */
        private val listener: SetupCallback = SetupCallback { responseCode: Int ->
            if (isCancelled) {
                return@SetupCallback
            }
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (manager.isSubsProductType()) {
                    queryProductDetails()
                } else {
                    querySkuDetails()
                }
            } else if (!isFinished) {
                val error = RsError("noConnection", Localizer.translate("No connection"))
                error.setDetails("responseCode=$responseCode, connection error")
                errorFinish(error)
            }
        }

        /**
         * Builds one Product entry per id, all using the task's item type.
         */
        private fun queryProductDetails() {
            val list = ArrayList<QueryProductDetailsParams.Product>()
            for (productItem in productsList) {
                val item = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productItem)
                        .setProductType(itemType)
                        .build()
                list.add(item)
            }

            val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()
            // The callback's parameters are the BillingResult and the details list, in that order,
            // and both are handed on unchanged.
            manager.billingClient.queryProductDetailsAsync(params) { resultCode, billingResult ->
                Platform.getThread().post { handleProductDetailsResult(resultCode, billingResult) }
            }
        }

        /**
         * Checks for cancellation only after reading the code. It merges before calling done, so
         * anyone waiting on the task sees the updated list.
         */
        private fun handleProductDetailsResult(result: BillingResult, productDetailsList: List<ProductDetails>?) {
            val responseCode = result.responseCode
            if (isCancelled) {
                return
            }

            if (responseCode != BillingClient.BillingResponseCode.OK) {
                val error = RsError("error", Localizer.translate("error"))
                error.setDetails("responseCode=$responseCode")
                errorFinish(error)
                return
            }
            manager.mergeProductDetails(productDetailsList)

            if (!isFinished) {
                done()
            }
        }

        private fun querySkuDetails() {
            val builder = SkuDetailsParams.newBuilder()
            // Accepts only SUBS and throws IllegalStateException for any other type.
            // querySubscriptionsTask always passes SUBS.
            check(itemType == BillingClient.ProductType.SUBS)
            builder.setSkusList(productsList).setType(BillingClient.SkuType.SUBS)
            manager.billingClient.querySkuDetailsAsync(builder.build()) { result, skuDetailsList ->
                Platform.getThread().post { handleSkuDetailsResult(result, skuDetailsList) }
            }
        }

        /**
         * Unlike the product path, this calls done without an isFinished check.
         */
        private fun handleSkuDetailsResult(result: BillingResult, skuDetailsList: List<SkuDetails>?) {
            val responseCode = result.responseCode
            if (isCancelled) return
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                val error = RsError("error", Localizer.translate("error"))
                error.setDetails("responseCode=$responseCode")
                errorFinish(error)
                return
            }

            manager.mergeSkuDetails(skuDetailsList)
            done()
        }

        /**
         * Starts or joins the shared connection. The listener may run synchronously here when the
         * client is already connected.
         */
        override fun doStart() {
            manager.startSetup(listener)
        }
    }

}
