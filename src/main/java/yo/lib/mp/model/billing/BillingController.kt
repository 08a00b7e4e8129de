/*
 * Connects the billing service to the billing model. start() builds the product id list from
 * remote config, the store and debug flags, passes it to the service, subscribes to purchase
 * updates and asks for the login state. When purchases change, the last matching subscription
 * purchase is stored in the model, the introductory-offer flag is derived from the yearly
 * product's original price, and the model is applied. The model is fetched from YoModel on every
 * access.
 */
package yo.lib.mp.model.billing

import billing.BillingService
import billing.Purchase
import geometry.DebugFlags
import platform.AppFlags
import app.reporting.Crashlytics as ErrorReporter
import rs.core.task.Task2
import cc.AppComponents as CopyrightBar
import distribution.Store as UiSchemeController
import yo.lib.mp.model.YoModel

class BillingController(val service: BillingService) {
    var isStarted = false

    private fun asyncCheckLoginWall() {
        // The answer arrives asynchronously in checkLoginWall.
        service.requestLoginState(this::checkLoginWall)
    }

    /**
     * Kept in a field so that start() registers this same lambda instance as the listener.
     */
    private val onPurchasesUpdated: () -> Unit = { handlePurchasesUpdated() }

    private fun checkLoginWall(isLoggedIn: Boolean) {
        // Nothing happens for a logged-in user.
        if (isLoggedIn) return
        if (CopyrightBar.store !== UiSchemeController.APPBAZAR) {
            service.setLoginWallPassed(false)
        }
        // Starts a non-silent SKU details task.
        createSkuDetailsTask(false).start()
    }


    private fun collectProductIds(): ArrayList<String> {
        val skuList = ArrayList<String>()
        // A null config value falls back to the default id, but an empty string leaves the monthly
        // product out entirely.
        var monthSku = YoModel.remoteConfig.getString("month_sku") ?: BillingModel.UNLIMITED_MONTHLY
        if (monthSku != "") {
            skuList.add(monthSku)
        }

        var yearSku = YoModel.remoteConfig.getString("year_sku")
        // In debug builds the config value for the store is replaced by a test id.
        if (CopyrightBar.store === UiSchemeController.RUSTORE && DebugFlags.isDebug) {
            yearSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (CopyrightBar.store === UiSchemeController.APPBAZAR && DebugFlags.isDebug) {
            yearSku = "test_day_16"
        }
        // A missing year_sku is reported and replaced with "unlimited_yearly".
        if (yearSku == null) {
            ErrorReporter.reportError(IllegalStateException("yearSku is null"))
            yearSku = BillingModel.UNLIMITED_YEARLY
        }
        if (yearSku != "") {
            skuList.add(yearSku)
        }

        if (CopyrightBar.store === UiSchemeController.RUSTORE) {
            // lifetimeSku is "test_inapp_36" in debug builds.
            skuList.add(model.lifetimeSku)
        }

        var sale_year_sku = YoModel.remoteConfig.getString("sale_year_sku") ?: BillingModel.YEARLY_40_OFF
        if (sale_year_sku != "") {
            skuList.add(sale_year_sku)
        }
        if (CopyrightBar.store === UiSchemeController.HUAWEI) {
            skuList.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        return skuList
    }

    /**
     * The loop keeps scanning after a match, so the last match wins. For example,
     * ["unlimited_monthly", "unlimited_yearly"] gives the yearly purchase. "yearly_40_off" also
     * matches through its "yearly" substring.
     */
    private fun findPurchase(purchases: List<Purchase>): Purchase? {
        var result: Purchase? = null
        for (purchase in purchases) {
            val sku = purchase.sku
            // look for monthly and yearly subscriptions and test sku's
            if (
                sku.contains("monthly") ||
                sku.contains("yearly") ||
                sku == BillingModel.UNLIMITED_LIFETIME && CopyrightBar.store === UiSchemeController.RUSTORE ||
                sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID ||
                sku == "test_day_16" ||
                sku == "test_inapp_36"
            ) {
                result = purchase
                continue
            }
        }
        return result
    }

    private fun handlePurchasesUpdated() {
        val purchases = service.getPurchases()
        var purchase = findPurchase(purchases)
        model.setPurchase(purchase)
        val yearlySku = ArrayList(service.getSkuDetails()).find { skuDetails -> model.yearlySku == skuDetails.sku }
        var isIntroApplied = false
        // hasUserTriedIntroductorySubscription becomes true when there are no yearly details, when
        // originalPrice is null, or when it is empty. A non-empty originalPrice makes it false.
        if (yearlySku?.originalPrice != null) {
            isIntroApplied = yearlySku?.originalPrice != ""
        }
        model.hasUserTriedIntroductorySubscription = !isIntroApplied
        model.apply()
        // Set only after apply() has run.
        model.werePurchasesUpdated = true
    }

    fun createSkuDetailsTask(silent: Boolean): Task2 {
        return service.createSkuDetailsTask(silent)
    }

    val model: BillingModel get() = YoModel.billingModel

    fun isDiscountStillGranted(): Boolean {
        // Returns true when YEARLY_40_OFF is absent from the product details. With exactly one
        // offer it returns false. Otherwise the result depends on whether the first offer id is
        // "intro".
        var saleSku = service.getProductDetails().find { it.productId == BillingModel.YEARLY_40_OFF }
        if (saleSku == null) {
            return true
        }

        var offers = saleSku.offers ?: throw IllegalStateException("Required value was null.")
        if (offers.size == 1) {
            return false
        }

        return offers.get(0).offerId == "intro"
    }

    fun openSubscriptionPage(subscription: Purchase) {
        // Throws when the service has no page URL for the purchase's sku.
        var url = service.getSubscriptionPageUrl(subscription.sku) ?: throw IllegalStateException("Required value was null.")
        AppFlags.openUrl(url)
    }

    fun start() {
        isStarted = true
        val productIds = collectProductIds()
        // The product ids are set before the login check, which can start the SKU details task.
        service.setProductIds(productIds)
        service.getOnPurchasesUpdated().addListener(onPurchasesUpdated)
        asyncCheckLoginWall()
    }

}
