/*
 * Drives a purchase screen: it loads store product data through a billing task, turns it into
 * year, month and lifetime variants with prices and descriptions, and publishes them as a
 * ViewState while one-off actions go out as ViewEvents. The view must call onViewCreated first,
 * because it stores the arguments that every mode flag reads and it registers the billing
 * listeners. load then starts the product task, and the task's finish callback rebuilds the
 * variants. Service updates rebuild the variants again, and a subscription change closes the
 * screen. onStop cancels the task, and onViewDestroyed and onDispose remove the listeners.
 */
package subscriptions

import billing.BillingService
import billing.ProductDetails
import billing.Purchase
import billing.SkuDetails
import billing.SkuType
import parcel.ParcelableMap
import controls.ControlItem
import controls.DialogRequest
import controls.SwitchItem
import distribution.Distribution
import distribution.Store
import geometry.Platform
import app.localization.Localizer
import app.reporting.Analytics
import app.reporting.Crashlytics as CrashReporter
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.event.StateSignal
import rs.core.log
import rs.core.logMessage
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ui.BaseViewModel as ViewModel
import yo.core.options.UiSchemeController as AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel

class SubscriptionsViewModel : ViewModel() {
    /**
     * Set only in onViewCreated; reading isReminder, isSaleMode or isMockSku before that throws,
     * because the property is lateinit.
     */
    private lateinit var arguments: ParcelableMap

    /**
     * Holds the task started by startSkuDetailsLoad and is non-null only until that task finishes
     * or is cancelled; it is what prevents a second concurrent load.
     */
    private var skuDetailsTask: Task2? = null
    /**
     * Each change publishes a copy of the current ViewState, so observers always receive a new
     * state object.
     */
    val state: StateSignal<ViewState> = StateSignal(ViewState.createDefault())
    val events = EventSignal<ViewEvent>()

    /**
     * Together with isSaleMode, this decides whether the "Remind Me Later" switch is visible.
     */
    private val isReminder: Boolean get() = arguments.getBoolean("reminder", false)

    /**
     * Set by the "saleMode" argument; the screen then shows the sale discount.
     */
    private val isSaleMode: Boolean get() = arguments.getBoolean("saleMode", false)
    /**
     * The list last built by loadVariantsFromModel; updateViewState copies it into the state on
     * every call.
     */
    private var variants = listOf<ProductVariant>()
    /**
     * Holds the whole variant the view picked, but the state receives only its period. It stays
     * null until onVariantSelected runs.
     */
    private var selectedVariant: ProductVariant? = null

    /**
     * A billing service update rebuilds the variants from the current model without starting a new
     * task.
     */
    private val onServiceUpdate: () -> Unit = {
        loadVariantsFromModel()
    }
    /**
     * A subscription change closes the screen rather than refreshing it.
     */
    private val onSubscriptionChange: () -> Unit = {
        log("Subscriptions", "ViewMode.onSubscriptionChange")
        events.dispatch(ViewEvent.Close)
    }

    /**
     * Clears the stored task and hides the loader before anything else, so a cancelled or failed
     * load leaves no loader showing. It also detaches itself from the task.
     */
    private val onSkuDetailsFinish = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            skuDetailsTask = null
            val task = event.task
            log("Subscriptions", "onRequestSkuDetailsFinish(): error=${task.error}")
            updateViewState { it.showLoader = false }
            task.onFinishCallback = null
            // A cancelled task produces no event and no variants.
            if (task.isCancelled) {
                return
            }
            // Mock mode ignores the task's outcome, including errors, and builds variants from the
            // mock list.
            if (isMockSku) {
                loadVariantsFromModel()
                return
            }
            // The message falls back to the localized "Error". showEmbedded is true when skuList
            // is empty, so an empty skuDetailsList makes the view embed the error.
            task.error?.let {
                events.dispatch(
                    ViewEvent.ShowProductListError(
                        it.message ?: Localizer.get("Error"),
                        Localizer.get("Retry"),
                        Localizer.get("Error"),
                        it.details,
                        it,
                        skuList.isEmpty()))
                return
            }
            onSkuDetailsLoaded()
        }
    }

    /**
     * Cancelling the load also sets the task's finish callback to null before the signals are
     * disposed, so that callback cannot dispatch into disposed signals.
     */
    override fun onDispose() {
        log("Subscriptions", "onDispose")

        unregisterListeners()
        cancelSkuDetailsLoad()
        state.dispose()
        events.dispose()
    }

    /**
     * Only rebuilds the variants from the model; nothing here reads or sends a coupon.
     */
    fun onApplyCoupon() {
        log("Subscriptions", "onApplyCouponClick")

        loadVariantsFromModel()
    }

    fun onClose() {
        log("Subscriptions", "onCloseClick")

        events.dispatch(ViewEvent.Close)
    }

    /**
     * When the license manager allows unlocking, the click sets the unlock flag and resets the
     * reminder time and count to zero instead of buying anything. Otherwise the selected variant's
     * period picks the purchase path. updateViewState enables the buy button only for an available
     * selected variant.
     */
    fun onPurchaseClick() {
        log("Subscriptions", "onPurchaseClick: $selectedVariant")

        val model = YoModel
        if (model.licenseManager.canUnlockForPeople) {
            val premiumController = model.licenseManager.billingModel ?: throw IllegalStateException("Required value was null.")
            premiumController.isUnlockedForPeople = true
            AppOptions.reminder.setTime(0L)
            AppOptions.reminder.setCount(0)
            return
        }

        val variant = selectedVariant ?: throw IllegalStateException("Required value was null.")
        when (variant.period) {

            BillingPeriod.MONTH -> buyMonth()
            BillingPeriod.YEAR -> buyYear()
            BillingPeriod.LIFETIME -> buyLifetime()
        }
    }

    /**
     * The task created here is not stored in skuDetailsTask and gets no finish callback. As a
     * result, cancelSkuDetailsLoad cannot cancel it and onSkuDetailsFinish does not run for it.
     */
    fun onRestorePurchases() {
        log("Subscriptions", "onRestorePurchases")

        val controller = YoModel.requireBillingController()
        controller.service.queryPurchases(true)
        controller.createSkuDetailsTask(true).start()
    }

    /**
     * Forces a load and allows billing UI. If a task is still stored, startSkuDetailsLoad reports
     * that and starts nothing.
     */
    fun retry() {
        log("Subscriptions", "retry")
        startSkuDetailsLoad(true, true)
    }

    /**
     * Writes the state directly instead of going through updateViewState, so only the switch
     * changes: its visibility is kept, and the checked flag follows the argument.
     */
    fun updateShowAgain(show: Boolean) {
        state.value = state.value.copy(showAgain = SwitchItem().apply {
            visible = state.value.showAgain.visible
            setChecked(show)
            title = Localizer.get("Remind Me Later")
        })
    }

    fun onVariantSelected(variant: ProductVariant) {
        log("Subscriptions", "onVariantSelected: $variant")
        selectedVariant = variant
        updateViewState()
    }

    /**
     * Purchases are queried as soon as the view exists, and the sale analytics event is logged
     * once for each view creation in sale mode.
     */
    fun onViewCreated(arguments: ParcelableMap) {
        this.arguments = arguments
        log("Subscriptions", "onViewCreated: mockSku=$isMockSku, sale=$isSaleMode")

        registerListeners()
        YoModel.requireBillingController().service.queryPurchases(true)
        if (isSaleMode) {
            Analytics.logEvent("sale_screen_opened", null)
        }
    }

    /**
     * A switch that is both visible and checked sets the "sale" countdown to 2. A hidden or
     * unchecked switch sets the next "sale" time to -1.
     */
    fun onViewDestroyed() {
        log("Subscriptions", "onViewDestroyed")

        unregisterListeners()

        val showAgain = state.value.showAgain
        if (showAgain.visible && showAgain.isChecked()) {
            AppOptions.setCountdown("sale", 2)
        } else {
            AppOptions.setNextTime("sale", -1L)
        }
    }

    /**
     * The first load neither forces a restart nor allows billing UI.
     */
    fun load() {
        startSkuDetailsLoad(false, false)
    }

    /**
     * After cancelling, the stored task is cleared, so a later load call starts a fresh task.
     */
    fun onStop() {
        cancelSkuDetailsLoad()
    }

    /**
     * Month and year variants get "Cancel anytime." followed by a sentence built from price and
     * renewPrice; a lifetime variant gets an empty string. For example, with price "200" and
     * renewPrice "200", both placeholders become "200".
     */
    private fun fillDescription(variant: ProductVariant) {
        var s = ""
        when (variant.period) {
            BillingPeriod.MONTH -> s = Localizer.get("Cancel anytime") + ".\n" + Localizer.format("You will be billed {0} for a 1 month subscription that will renew automatically at {1}, billed monthly.",
                variant.price,
                variant.renewPrice)
            BillingPeriod.YEAR -> s = Localizer.get("Cancel anytime") + ".\n" + Localizer.format("You will be billed {0} for a 1 year subscription that will renew automatically at {1}, billed yearly.",
                variant.price,
                variant.renewPrice)
            BillingPeriod.LIFETIME -> {}
        }
        variant.description = s
    }

    /**
     * The "Stop subscription" button, which opens the subscription page for the purchase, is added
     * only when the service finds a subscription for the purchase's sku. Otherwise the dialog
     * offers only OK.
     */
    private fun showLifetimeSubscribedDialog(purchase: Purchase) {
        val dialog = DialogRequest()
        dialog.title = Localizer.get("YoWindow Weather")
        dialog.message = Localizer.get("You have an active subscription. Please cancel the subscription before buying the Lifetime license.")
        dialog.setPositiveButton(Localizer.get("OK"))
        val controller = YoModel.requireBillingController()
        val service = controller.service
        service.findSubscription(purchase.sku)?.let {
            dialog.setNegativeButton(Localizer.get("Stop subscription"))
            dialog.onNegativeButtonClick = {
                controller.openSubscriptionPage(purchase)
            }
        }
        events.dispatch(ViewEvent.BuyLifetimeWhileSubscribedDialog(dialog))
    }

    /**
     * buyMonth and buyYear differ only in which subscription SKU they pass to startPurchase.
     */
    private fun buyMonth() {
        logMessage("onBuyMonth()")

        val model = YoModel.requireBillingController().model
        startPurchase(model.monthlySku, SkuType.SUBSCRIPTION)
    }

    private fun buyYear() {
        logMessage("onBuyYear()")

        val model = YoModel.requireBillingController().model
        startPurchase(model.yearlySku, SkuType.SUBSCRIPTION)
    }

    /**
     * Any active purchase blocks the lifetime purchase and shows a dialog instead. Only the
     * RUSTORE store buys the lifetime SKU here, as a one-time product; every other store gets
     * ShowLifetimeNotice.
     */
    private fun buyLifetime() {
        logMessage("onBuyLifetime()")

        val model = YoModel.requireBillingController().model
        val purchase = model.purchase
        if (purchase != null && purchase.isActive) {
            showLifetimeSubscribedDialog(purchase)
            return
        }

        if (Distribution.store == Store.RUSTORE) {
            startPurchase(model.lifetimeSku, SkuType.ONE_TIME)
            return
        }

        events.dispatch(ViewEvent.ShowLifetimeNotice)
    }

    /**
     * Both SKUs are written to the crash reporter before the throw, so the exception is recorded
     * with them. Otherwise the view receives the SKU and type and launches the store flow itself.
     */
    private fun startPurchase(sku: String, skuType: String) {
        val billingModel = YoModel.billingModel
        billingModel.purchase?.let {
            if (it.isActive && it.sku == sku) {
                CrashReporter.setString("currentSku", it.sku)
                CrashReporter.setString("sku", sku)
                throw IllegalStateException("Attempting to buy the current subscription")
            }
        }
        events.dispatch(ViewEvent.PurchaseFlow(sku, skuType))
    }

    private fun onSkuDetailsLoaded() {
        log("Subscriptions", "onSkuDetailsLoaded")

        loadVariantsFromModel()
    }

    /**
     * Builds a new list on each call. A variant counts as purchasable when isSkuAvailable finds
     * its SKU and that SKU is not held by an active purchase.
     */
    private fun loadVariantsFromModel() {
        log("Subscriptions", "loadSubscriptionVariantsFromModel")

        val model = billingModel

        val purchase = model.purchase

        val variants = ArrayList<ProductVariant>()

        variants.clear()

        // For example, an active yearly purchase makes canPurchase false for the year variant even
        // when its product is loaded.
        var canPurchase = isSkuAvailable(model.yearlySku) && !(purchase != null && purchase.sku == model.yearlySku && purchase.isActive)
        var variant = ProductVariant(BillingPeriod.YEAR)
        variant.title = Localizer.get("1 Year")
        variant.isAvailable = canPurchase
        fillPriceInfo(variant)
        variants.add(variant)

        // Sale mode offers only the year variant. It publishes the variant once here, before its
        // description is set, and again after the loop below fills it in.
        if (isSaleMode) {
            this.variants = variants
            showVariantsAfterLoad()
        } else {
            canPurchase = isSkuAvailable(model.monthlySku) && !(purchase != null && purchase.sku == model.monthlySku && purchase.isActive)
            variant = ProductVariant(BillingPeriod.MONTH)
            variant.title = Localizer.get("1 Month")
            variant.isAvailable = canPurchase
            fillPriceInfo(variant)
            variants.add(variant)

            // The HUAWEI and APPBAZAR stores get no lifetime variant.
            if (Distribution.store != Store.HUAWEI && Distribution.store != Store.APPBAZAR) {
                canPurchase = isSkuAvailable(model.monthlySku) && !(purchase != null && purchase.sku == model.monthlySku && purchase.isActive)
                // A null remote config value shows "?". fillPriceInfo replaces this price only on
                // RUSTORE.
                val price: String? = YoModel.remoteConfig.getString("full_version_price")
                variant = ProductVariant(BillingPeriod.LIFETIME)
                variant.title = Localizer.get("Lifetime")
                variant.subtitle = Localizer.get("One time payment")
                variant.price = price ?: "?"
                variant.isAvailable = canPurchase
                fillPriceInfo(variant)
                variants.add(variant)
            }
        }

        for (vr in variants) {
            fillDescription(vr)
        }
        this.variants = variants
        showVariantsAfterLoad()
    }

    /**
     * updateViewState always clears showLoader, so showing the variants also hides the loader.
     */
    private fun showVariantsAfterLoad() {
        updateViewState {
            it.showVariantsSection = true
        }
    }

    private val billingModel: BillingModel get() = YoModel.billingModel

    private val billingService: BillingService get() = YoModel.requireBillingController().service

    private val subscriptionSkus: List<ProductDetails> get() = billingService.productDetailsList

    /**
     * In mock mode no billing task is started, and skuList serves MockSkuDetails.
     */
    private val isMockSku: Boolean get() = arguments.getBoolean("arg_mock_sku", false)

    /**
     * i takes the values 1 and 2, which gives a monthly mock priced "100" and a yearly mock priced
     * "200".
     */
    private fun createMockVariants(): List<SkuDetails> {
        val skuList: MutableList<SkuDetails> = mutableListOf()
        for (i in 1..< 3) {
            skuList.add(MockSkuDetails(i))
        }
        return skuList
    }

    /**
     * In mock mode each read builds new mock objects, so fillPriceInfo reads it once into a local
     * variable.
     */
    private val skuList: List<SkuDetails> get() = if (isMockSku) createMockVariants() else billingModel.skuDetailsList

    /**
     * A non-empty list from either source satisfies this; it is one condition for enabling the buy
     * button.
     */
    private fun hasAnyVariants(): Boolean {
        return skuList.isNotEmpty() || subscriptionSkus.isNotEmpty()
    }

    /**
     * When the service supports product details and mock mode is off, prices come from
     * productDetailsList; otherwise they come from skuList. A product that cannot be found leaves
     * the month and lifetime fields as they were.
     */
    private fun fillPriceInfo(variant: ProductVariant) {
        val model = YoModel.billingModel
        val skuList = this.skuList
        when (variant.period) {
            BillingPeriod.MONTH -> {
                // The month price is the formatted price of the phase chosen by
                // ProductDetails.findPricingPhase, or "" if there is none, and renewPrice repeats
                // it.
                if (!isMockSku && billingService.isProductDetailsSupported) {
                    var sku = subscriptionSkus.firstOrNull { sku -> sku.productId == model.monthlySku}
                    if (sku != null) {
                        val phase = ProductDetails.findPricingPhase(sku)
                        val price = phase?.formattedPrice ?: ""
                        variant.price = price
                        variant.renewPrice = variant.price
                    }
                    return
                }

                var sku = skuList.firstOrNull { sku -> sku.sku == model.monthlySku }
                if (sku != null) {
                    val price = sku.price
                    variant.price = price ?: ""
                    variant.renewPrice = variant.price
                }
            }

            // If the yearly product is not found, the defaults stay: currency "USD", period 0 and
            // null prices. Both prices then end up as empty strings.
            BillingPeriod.YEAR -> {
                var currencyCode = "USD"
                var period = 0L;

                var freeTrialPrice: String? = null
                var subscriptionPrice: String?;
                if (!isMockSku && billingService.isProductDetailsSupported) {
                    var sku = subscriptionSkus.firstOrNull { sku -> sku.productId == model.yearlySku }
                    if (sku != null) {
                        val offers = sku.offers
                            ?: throw IllegalStateException("Required value was null.")

                        // With one offer, its first phase supplies both prices. With two offers,
                        // the first offer's first phase gives price and period, and the second
                        // offer's first phase gives renewPrice and currency. Any other count
                        // throws, as do null offers.
                        when (offers.size) {
                            1 -> {
                                val pp = offers[0].pricingPhases.phases[0]
                                subscriptionPrice = pp.formattedPrice
                                period = pp.periodMillis
                                currencyCode = pp.currencyCode
                                freeTrialPrice = subscriptionPrice
                            }
                            2 -> {
                                val pp = offers[0].pricingPhases.phases[0]
                                val subPrice = offers[1].pricingPhases.phases[0]
                                subscriptionPrice = pp.formattedPrice
                                period = pp.periodMillis
                                freeTrialPrice = subPrice.formattedPrice
                                currencyCode = subPrice.currencyCode
                            }

                            else -> throw IllegalStateException("Unexpected number of details = ${offers.size}")
                        }
                    } else {
                        subscriptionPrice = freeTrialPrice
                    }
                } else {
                    // A non-null, non-empty originalPrice becomes the subscription price, price
                    // becomes the renewal price, and freeTrialMillis becomes the period. For the
                    // yearly mock, both prices are "200" and the period is 0.
                    var sku = skuList.firstOrNull { sku -> sku.sku == model.yearlySku }
                    if (sku != null) {
                        period = sku.periodMillis
                        currencyCode = sku.region
                        subscriptionPrice = sku.price
                        if(sku.originalPrice != "" && sku.originalPrice != null) {
                            period = sku.freeTrialMillis
                            subscriptionPrice = sku.originalPrice
                            freeTrialPrice = sku.price
                        } else {
                            freeTrialPrice = subscriptionPrice
                        }
                    } else {
                        subscriptionPrice = freeTrialPrice
                    }
                }

                val monthPeriod = period
                val monthCurrencyCode = currencyCode
                var monthPriceText = ""

                // The subtitle is the value Platform.formatPrice builds from the currency and
                // period, followed by "/" and the localized "Month". A discount text is appended
                // when skuList holds a month SKU with non-zero periodMillis, even when prices came
                // from product details.
                if (!isSaleMode) {
                    val s = Platform.formatPrice(monthCurrencyCode, monthPeriod)
                    val sb = StringBuilder()
                    sb.append(s)
                    sb.append("/")
                    sb.append(Localizer.get("Month"))
                    var skuInMonth = skuList.firstOrNull { sku -> sku.sku == model.monthlySku }
                    if (skuInMonth != null && skuInMonth.periodMillis != 0L) {
                        val monthPrice = DiscountFormatter.formatDiscount(skuInMonth.periodMillis, monthPeriod)
                        sb.append(" - ")
                        sb.append(monthPrice)
                    }
                    monthPriceText = sb.toString()
                } else {
                    // Sale mode shows the "Regular price" label with its " {0}" placeholder
                    // removed.
                    monthPriceText = Localizer.get("Regular price {0}").replace(" {0}", "")
                }

                val subscriptionPriceText = subscriptionPrice ?: ""
                freeTrialPrice = freeTrialPrice ?: ""

                variant.price = subscriptionPriceText
                variant.renewPrice = freeTrialPrice
                variant.subtitle = monthPriceText
            }

            else -> {
                // Only RUSTORE takes the lifetime price from skuList; every other store keeps the
                // price set by loadVariantsFromModel.
                when (Distribution.store) {
                    Store.HUAWEI -> return
                    Store.APPBAZAR -> return
                    Store.RUSTORE ->
                        {
                            val sku = skuList.firstOrNull { sku -> sku.sku == model.lifetimeSku }
                            sku?.let {
                                variant.price = sku.price
                                variant.renewPrice = variant.price
                            }
                        }
                    else -> return
                }
            }
        }
    }

    /**
     * isUiAllowed is passed to the task; force only gets the call past the first check.
     */
    private fun startSkuDetailsLoad(isUiAllowed: Boolean, force: Boolean) {
        log("Subscriptions", "startSkuDetailsLoadTask: isUiAllowed=${isUiAllowed}, force=${force}")
        if (skuDetailsTask != null && !force) {
            return
        }

        log("Subscriptions", "startSkuDetailsLoadTaskIfNeeded: starting ...")

        // A forced call while a task is stored records a non-fatal exception and starts nothing.
        if (skuDetailsTask != null) {
            CrashReporter.recordException(IllegalStateException("Sku details load task already started"))
            return
        }

        // The lambda runs after updateViewState has reset the flags, so the loader stays on.
        updateViewState {
            it.showErrorSection = false
            it.showVariantsSection = false
            it.showLoader = true
        }

        val controller = YoModel.requireBillingController()
        // Cached product data is shown at once. Because updateViewState clears showLoader, this
        // also hides the loader while the task keeps loading.
        if (billingModel.skuDetailsList.isNotEmpty()) {
            loadVariantsFromModel()
        }

        // Mock mode never starts a task.
        if (isMockSku) {
            updateViewState {
                it.showLoader = false
            }
            loadVariantsFromModel()
            return
        }

        // The finish callback and the field are set before start, so the task is tracked from the
        // moment it runs.
        val task = controller.createSkuDetailsTask(isUiAllowed)
        task.onFinishCallback = onSkuDetailsFinish
        skuDetailsTask = task
        task.start()
    }

    /**
     * The callback is removed before cancelling, so onSkuDetailsFinish is not called from this
     * path. The field is cleared even when the task has already stopped.
     */
    private fun cancelSkuDetailsLoad() {
        skuDetailsTask?.let {
            it.onFinishCallback = null
            if (it.isRunning) {
                log("Subscriptions", "cancelSkuDetailsLoad: canceled")
                it.cancel()
            }
            skuDetailsTask = null
        }
    }

    /**
     * Mock mode, and services without product-details support, check the billing model's
     * skuDetailsList. Otherwise the product id must appear in productDetailsList, so an empty list
     * makes every SKU unavailable.
     */
    private fun isSkuAvailable(sku: String): Boolean {
        val service = YoModel.requireBillingController().service
        if (isMockSku || !service.isProductDetailsSupported) {
            val skuList = YoModel.billingModel.skuDetailsList
            return skuList.any { it.sku == sku }
        }

        val subs = service.productDetailsList
        for (s in subs) {
            if (s.productId == sku) {
                return true
            }
        }

        return false
    }

    /**
     * The same lambda instances are added here and removed in unregisterListeners; passing those
     * same instances is what allows remove to work.
     */
    private fun registerListeners() {
        val controller = YoModel.requireBillingController()
        val billingModel = YoModel.billingModel
        val service = controller.service
        billingModel.onSubscriptionChange.addCallback(onSubscriptionChange)
        service.onUpdate.addCallback(onServiceUpdate)
    }

    private fun unregisterListeners() {
        val controller = YoModel.requireBillingController()
        val billingModel = YoModel.billingModel
        val service = controller.service
        billingModel.onSubscriptionChange.remove(onSubscriptionChange)
        service.onUpdate.remove(onServiceUpdate)
    }

    /**
     * Rebuilds the derived controls from the current fields on every call, and must run on the
     * thread that the platform controller checks. showLoader is reset to false before the optional
     * lambda runs, so callers that want the loader shown must set it inside the lambda.
     */
    private fun updateViewState(update: ((ViewState) -> Unit)? = null) {
        Platform.threadController().checkThread()
        val billingModel = billingModel

        var state = state.value

        val selected = selectedVariant?.period
        val buyButton = ControlItem(true,
            if (YoModel.licenseManager.canUnlockForPeople) Localizer.get("Remove limitations") else Localizer.get(
                "Next"))
        // In unlock mode the button is enabled regardless of variants. Otherwise, a selected year
        // variant whose SKU is actively owned leaves the button disabled.
        buyButton.enabled = if (YoModel.licenseManager.canUnlockForPeople) {
            true
        } else {
            hasAnyVariants() && selectedVariant?.isAvailable ?: false
        }
        // The restore control's flag is true until the billing model reports werePurchasesUpdated.
        val restoreButton = ControlItem(!billingModel.werePurchasesUpdated, Localizer.get("Restore purchases"))
        // In sale mode, the heading carries the license manager's discount percent.
        val sale = if (isSaleMode) Localizer.format("Sale! {0}% off", YoModel.licenseManager.discountPercent.toString()) else null
        val showAgain = SwitchItem().apply {
            visible = isSaleMode && isReminder
            // The switch keeps its previous checked state. The default state starts it
            // hidden and checked.
            setChecked(state.showAgain.isChecked())
            title = Localizer.get("Remind Me Later")
        }

        state = state.copy(
            showLoader = false,
            variants = this.variants,
            selectedVariant = selected,
            buyButton = buyButton,
            restoreButton = restoreButton,
            sale = sale,
            showAgain = showAgain)

        // The lambda changes the var flags on the new copy before it is published, so observers
        // get a single combined update.
        if (update != null) {
            update.invoke(state)
        }

        this.state.value = state
    }

    /**
     * The three section flags are var so that update lambdas can change the new copy; all other
     * fields change only through copy.
     */
    data class ViewState(
        val pagerItems: List<PagerItem>,
        var showLoader: Boolean,
        var showErrorSection: Boolean,
        var showVariantsSection: Boolean,
        val variants: List<ProductVariant>,
        val selectedVariant: BillingPeriod?,
        val buyButton: ControlItem?,
        val restoreButton: ControlItem?,
        val sale: String? = null,
        val coupon: Coupon = Coupon(),
        val showAgain: SwitchItem = SwitchItem().apply {
            setChecked(true)
            visible = false
        }
    ) {
        companion object {
            /**
             * The starting state has three fixed pager items, no variants, no selection and no
             * buttons.
             */
            fun createDefault(): ViewState {
                return ViewState(
                    pagerItems = listOf(
                        PagerItem(0, Localizer.get("Remove ads"), Localizer.get("Get rid of these pesky ads")),
                        PagerItem(1, Localizer.get("All landscapes available"), Localizer.get("No limits!")),
                        PagerItem(2, Localizer.get("No limits!"), Localizer.get("Forecast in notification area")),
                    ),
                    showLoader = false,
                    showErrorSection = false,
                    showVariantsSection = false,
                    variants = emptyList(),
                    selectedVariant = null,
                    buyButton = null,
                    restoreButton = null,
                    coupon = Coupon()
                )
            }
        }

        // The coupon field is visible only when Distribution.store is HUAWEI.
        data class Coupon(
            val applyButton: String? = Localizer.get("Apply"),
            val hint: String? =  Localizer.get("Coupon"),
            val visible: Boolean = Distribution.store == Store.HUAWEI,
        )
    }

    sealed class ViewEvent {
        object Close: ViewEvent()
        object ShowLifetimeNotice: ViewEvent()
        /**
         * skyType carries the SkuType value that startPurchase passed.
         */
        data class PurchaseFlow(val sku: String, val skyType: String): ViewEvent()
        data class ShowProductListError(
            val message: String?,
            val retry: String?,
            val internalMessageTitle: String?,
            val internalMessage: String?,
            val error: RsError,
            val showEmbedded: Boolean): ViewEvent()
        data class BuyLifetimeWhileSubscribedDialog(val dialog: DialogRequest): ViewEvent()
    }

    /**
     * Index 1 gives the monthly SKU and any other index gives the yearly one. price is index times
     * 100, originalPrice equals price, and the period is 30 days, which is 2,592,000,000 ms.
     */
    class MockSkuDetails(val index: Int): SkuDetails {
        override val sku: String
            get() {
                return when (index) {
                    1 -> "unlimited_monthly"
                    else -> "unlimited_yearly"
                }
            }
        override val price: String
            get() = (index * 100).toString()
        override val originalPrice: String?
            get() = price
        override val freeTrialMillis: Long
            get() = 0L
        override val region: String
            get() = "RU"
        override val periodMillis: Long
            get() = 30 * 24 * 3600 * 1000L
    }

    companion object

}
