/*
 * Keeps the subscription state: the current purchase, the unlock-for-people flag, the
 * introductory-offer flag, the pending-change flag and a cached product list. All of it is
 * persisted through readJson and writeJson. State changes made through setPurchase or the
 * isUnlockedForPeople setter mark the model invalid and call apply(). apply() invalidates
 * BillingOptions and applies YoModel.options. These changes then notify licenseManager and
 * dispatch onSubscriptionChange. The sku getters resolve ids from remote config, the store, debug
 * flags, the coupon and licenseManager's discount.
 */
package yo.lib.mp.model.billing

import billing.Purchase
import billing.SkuDetails
import billing.SkuDetailsJson
import geometry.DebugFlags
import app.json.upload.JsonHelper
import app.reporting.Crashlytics as ErrorReporter
import rs.core.event.EventQueue
import cc.AppComponents as CopyrightBar
import distribution.Store as UiSchemeController
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class BillingModel : IBillingModel {

    /**
     * get_purchase and set_purchase read and write this field directly, without the side effects
     * of setPurchase.
     */
    private var _purchase: Purchase? = null

    val purchase: Purchase? get() = _purchase

    /**
     * Set only by invalidate(). Until it is set, apply() does nothing.
     */
    private var isInvalid = false

    private var _isUnlockedForPeople: Boolean = false

    override var hasUserTriedIntroductorySubscription: Boolean = false

    override var isUnlimitedSubscribed: Boolean = false
    override var onSubscriptionChange: EventQueue = EventQueue()

    /**
     * Becomes true in setPurchase and is cleared by applyPendingSubscriptionChange. It is
     * persisted as "changePending".
     */
    var isSubscriptionChangePending: Boolean = false
        private set
    /**
     * Filled by readJson from the "products" array.
     */
    private var storedSkuDetailsList: List<SkuDetails> = emptyList()

    @JvmField
    var werePurchasesUpdated = false

    val lifetimeSku: String get() = if (DebugFlags.isDebug) "test_inapp_36" else UNLIMITED_LIFETIME

    /**
     * Only null falls back to "unlimited_monthly". An empty config string is returned as it is.
     */
    val monthlySku: String get() = YoModel.remoteConfig.getString("month_sku") ?: UNLIMITED_MONTHLY

    var coupon: String? = null

    // Falls back to the stored list while the service has no details
    val skuDetailsList: List<SkuDetails>
        get() {
        val service = YoModel.billingService
        return if (service != null && service.getSkuDetails().isNotEmpty())
            service.getSkuDetails()
        else
            storedSkuDetailsList
    }

    val yearlySku: String
        get() {
            // The coupon has the highest priority. With coupon "yo2021" a release build gets
            // "one_year_40_off" and a debug build gets "yearly_40_off".
            val couponSubscription: String? = if (coupon == "yo2021")
                if (DebugFlags.isDebug) {
                    BillingModel.YEARLY_40_OFF
                } else {
                    BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
                }
                else
                    null
            if (couponSubscription != null) return couponSubscription

            var sku: String? = YoModel.remoteConfig.getString("year_sku")
            if (CopyrightBar.store === UiSchemeController.RUSTORE && DebugFlags.isDebug) {
                sku = TEST_DAY_SUBSCRIPTION_ID
            }
            if (CopyrightBar.store === UiSchemeController.APPBAZAR && DebugFlags.isDebug) {
                sku = "test_day_16"
            }
            val ownSku = sku ?: UNLIMITED_YEARLY
            // Any non-zero discount overrides the config sku. For example, a discount of 10 with a
            // null yearDiscountId gives "yearly_40_off".
            val discount = YoModel.licenseManager.discountPercent
            val discountSku: String = YoModel.licenseManager.yearDiscountId ?: YEARLY_40_OFF
            return if (discount != 0) discountSku else ownSku
        }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.apply()
    }

    fun applyPendingSubscriptionChange() {
        // Throws unless setPurchase has left a change pending. It then forces an apply.
        if (!isSubscriptionChangePending) throw IllegalStateException("isSubscriptionChangePending is false")
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    fun readJson(json: JsonObject?) {
        // Each missing key defaults to false.
        isSubscriptionChangePending = JsonHelper.getBoolean(json, "changePending", false)!!
        _isUnlockedForPeople = JsonHelper.getBoolean(json, "unlockedForPeople", false)!!
        hasUserTriedIntroductorySubscription = JsonHelper.getBoolean(json, "hasUserTriedIntroductorySubscription", false)

        val subscription = JsonHelper.getObjectAtPath(json, "subscription")
        val purchaseJson: JsonObject? = JsonHelper.getObjectAtPath(subscription, "purchase")
        // outside RuStore and AppBazar a stored purchase without a signature is rejected
        if (purchaseJson == null ||
            CopyrightBar.store === UiSchemeController.RUSTORE ||
            CopyrightBar.store === UiSchemeController.APPBAZAR ||
            JsonHelper.getString(subscription, "signature") != null
        ) {
            _purchase = null
            if (purchaseJson != null) {
                val purchase = Purchase()
                purchase.readJson(json)
                _purchase = purchase
            }
            // Assigned directly, so licenseManager is not notified here, unlike
            // updateUnlimitedSubscribed.
            isUnlimitedSubscribed = purchase != null
        } else {
            ErrorReporter.reportError(IllegalStateException("Purchase signature is null"))
            // Returning here skips the "products" array, so storedSkuDetailsList keeps its earlier
            // value.
            return
        }
        val products = JsonHelper.getJsonArray(json, "products")
        val skuDetailsList = ArrayList<SkuDetails>()
        if (products != null) {
            for (element in products) {
                // Each element is cast to JsonObject, so a non-object element throws. Entries that
                // parse to null are dropped.
                val skuDetails = SkuDetailsJson.fromJson(element as JsonObject)
                if (skuDetails != null) {
                    skuDetailsList.add(skuDetails)
                }
            }
        }
        storedSkuDetailsList = skuDetailsList
    }

    fun setPurchase(purchase: Purchase?) {
        // A non-null purchase unlocks for people on licenseManager's billing model when allowed.
        // This throws if that model is null, and it runs even when the purchase is later ignored
        // as unchanged.
        if (YoModel.licenseManager.canUnlockForPeople && purchase !== null) {
            (YoModel.licenseManager.billingModel ?: throw IllegalStateException("Required value was null.")).isUnlockedForPeople = true
        }
        // Returns early when both purchases are null, or when a non-null purchase has the same sku
        // as the current one. Going from a purchase to null still proceeds.
        if (_purchase === null && purchase === null) {
            return
        } else if (purchase !== null && this._purchase !== null && this._purchase?.getSku() == purchase.getSku()) {
            // Ignored: same as current subscription.
            return
        }
        this._purchase = purchase
        invalidate()
        apply()
        updateUnlimitedSubscribed()
        // The sequence sets the pending flag and then notifies listeners through
        // onSubscriptionChange.
        isSubscriptionChangePending = true
        onSubscriptionChange.dispatch()
    }

    private fun invalidate() {
        isInvalid = true
    }

    override var isUnlockedForPeople: Boolean
        get() = _isUnlockedForPeople
        set(unlockedForPeople) {
            // Assigning the current value triggers no apply and no notification.
            if (_isUnlockedForPeople == unlockedForPeople) return
            _isUnlockedForPeople = unlockedForPeople
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    private fun updateUnlimitedSubscribed() {
        val isSubscribed = purchase != null
        // licenseManager is notified only when the subscribed state actually flips.
        if (isUnlimitedSubscribed == isSubscribed) return
        isUnlimitedSubscribed = isSubscribed
        YoModel.licenseManager.updateUnlimited()
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonHelper.putBoolean(parent, "unlockedForPeople", _isUnlockedForPeople)
        JsonHelper.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        // The purchase writes its own keys into the same parent map.
        purchase?.writeJson(parent)
        val service = YoModel.billingService
        // Products are written only while the service is ready. When the service list is empty,
        // the stored list is used instead. If both are empty, no "products" key is written.
        if (service != null && service.isReady()) {
            val jsonList = ArrayList<JsonElement>()
            val list = service.getSkuDetails()
            for (skuDetails in (if (list.isEmpty()) storedSkuDetailsList else list)) {
                jsonList.add(SkuDetailsJson.toJson(skuDetails))
            }
            if (!jsonList.isEmpty()) JsonHelper.putArray(parent, "products", JsonArray(jsonList))
        }
    }

    fun get_purchase(): Purchase? {
        return _purchase
    }

    fun set_purchase(value: Purchase?) {
        _purchase = value
    }

    companion object {
        const val UNLIMITED_YEARLY: String = "unlimited_yearly"
        const val UNLIMITED_MONTHLY: String = "unlimited_monthly"
        const val TEST_DAY_SUBSCRIPTION_ID: String = "test_day_2"

        const val UNLIMITED_LIFETIME = "unlimited_lifetime"

        const val YEARLY_40_OFF = "yearly_40_off"

        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"

        // huawei coupon promo-code to match HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
    }
}
