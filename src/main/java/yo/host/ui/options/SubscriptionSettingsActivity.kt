/*
 * Shows the user's subscription state and lets them change, restore or cancel it. doCreate wires
 * the localized buttons, subscribes to the billing service's purchase event, builds the plan list
 * with reflectModel and starts a SKU details task whose finish rebuilds the list again.
 * reflectModel derives every section and button visibility from the current purchase and refills
 * the shared subscriptions list that PlanAdapter renders, with the monthly row at index 0 and the
 * yearly row at index 1. Checking a row goes through selectPlan, and the change plan button then
 * starts a purchase of the yearly sku. Purchase events and SKU loading both rerun reflectModel and
 * refresh the adapter.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import subscriptions.DiscountFormatter
import collectionutil.ListUtils
import cc.AppComponents
import distribution.Store
import app.localization.Localizer
import billing.SkuType as ProductType
import m9.SkuDetailsEntry
import m9.SkuInfo
import oc.AppHost
import app.logging.Logger as Log
import r8.AndroidBillingService
import rs.core.event.EventListener
import rs.core.p
import rs.core.task.TaskEvent
import base.BaseActivity
import geometry.DebugFlags
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel
import yo.ui.view.SubscriptionCheckedPropertyView

class SubscriptionSettingsActivity : BaseActivity(AppHost.readinessChecker) {
    companion object

    private var planList: ListView? = null
    private lateinit var subscriptionsAdapter: PlanAdapter
    /**
     * Filled only by reflectModel, read by PlanAdapter and rewritten by selectPlan, so row
     * positions here are the indices the adapter passes back.
     */
    private val subscriptions = mutableListOf<PlanItem>()
    /**
     * Stored once so that doDestroy removes the same lambda instance it added in doCreate.
     */
    private val purchaseListener = { onPurchasesUpdated() }

    private lateinit var subscriptionSection: View
    private lateinit var updateSubscription: Button
    private lateinit var restoreSubscription: Button
    private lateinit var cancelSubscription: TextView

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onUpdateClick(view: View) {
        updateSubscription()
    }

    private fun onRestoreClick(view: View) {
        restoreSubscription()
    }

    private fun onCancelClick(view: View) {
        cancelSubscription()
    }

    private fun cancelSubscription() {
        val billingController = YoModel.requireBillingController()
        val model = billingController.model
        // The cancel button is only visible when a purchase exists, so this throw is reached only
        // if the model changed since the last reflectModel.
        val purchase = model.purchase ?: throw IllegalStateException("No subscription, can't cancel")
        billingController.openSubscriptionPage(purchase)
    }

    private fun selectPlan(index: Int) {
        var selected = -1
        for (k in subscriptions.indices) {
            subscriptions[k].selected = k == index
            if (k == index) {
                selected = k
            }
        }
        // Index 1 is the yearly row added by reflectModel, so change plan is enabled only while
        // the yearly plan is checked; checking the monthly row at index 0 disables it again.
        updateSubscription.isEnabled = selected == 1
    }

    private fun onPurchasesUpdated() {
        p("onPurchasesUpdated")
        reflectModel()
        subscriptionsAdapter.notifyDataSetChanged()
    }

    private fun restoreSubscription() {
        val billingController = YoModel.requireBillingController()
        // Reads the purchase from YoModel.billingModel rather than the controller's model, then
        // opens the same subscription page as cancelSubscription.
        val purchase = YoModel.billingModel.purchase ?: throw IllegalStateException("No subscription, can't restore")
        billingController.openSubscriptionPage(purchase)
    }

    private fun updateSubscription() {
        p("onUpdateSubscription")
        val billingController = YoModel.requireBillingController()
        val model = billingController.model
        val billingService = billingController.service
        // Two purchase paths: with loaded SKU details the yearly entry is passed to startPurchase,
        // otherwise launchPurchase runs with request code 1, the yearly sku and the current
        // purchase token, and its result returns through onActivityResult. Both cast the service
        // to AndroidBillingService, so a different service type throws ClassCastException.
        if (billingService.hasSkuDetails()) {
            // Throws when the loaded details lack the yearly sku.
            val matchedSku = billingService.skuDetails.firstOrNull { it.sku == model.yearlySku } ?: throw IllegalStateException("Required value was null.")
            (billingService as AndroidBillingService).startPurchase(this, matchedSku, 0)
            return
        }
        (billingService as AndroidBillingService).launchPurchase(
            this,
            1,
            model.yearlySku,
            model.purchase?.token,
            ProductType.SUBSCRIPTION
        )
    }

    private fun reflectModel() {
        val billingController = YoModel.requireBillingController()
        val billingService = billingController.service
        val model = billingController.model
        val purchase = model.purchase
        val cancelledSection: View = findViewById(R.id.subscription_cancelled_section)
        // Shown only for a purchase that no longer auto-renews; with no purchase the section stays
        // hidden.
        cancelledSection.visibility = if (purchase != null && !purchase.isAutoRenewing) View.VISIBLE else View.GONE
        val hasSubscription = purchase != null
        val hasMonthly = purchase != null && purchase.sku == model.monthlySku
        // A null purchase counts as cancelled: null falls back to false and is negated to true.
        val isCancelled = !(purchase?.isAutoRenewing ?: false)
        // Without a purchase there is no sku: nothing to cancel or restore, and the plans show.
        val sku = purchase?.sku
        Log.logFormat("SubscriptionSettingsActivity", "reflectModel: current sub=%s, cancelled=%b", sku.toString(), isCancelled)
        // The button state also needs the service to find a purchase for that sku, not just the
        // model.
        val hasPurchase = sku != null && billingService.findPurchase(sku) != null
        // Cancel needs an auto-renewing purchase the service knows about, while restore below only
        // needs the service to know it.
        cancelSubscription.visibility = if (hasSubscription && !isCancelled && hasPurchase) View.VISIBLE else View.GONE
        restoreSubscription.visibility = if (hasPurchase) View.VISIBLE else View.GONE
        // Plans are hidden when the user holds any sku other than the monthly one, e.g.
        // purchase.sku == yearlySku gives hasMonthly false, so the section is gone and the list is
        // left empty.
        val hidePlanSection = hasSubscription && !hasMonthly
        subscriptionSection.visibility = if (hidePlanSection) View.GONE else View.VISIBLE
        // Cleared before the early returns so a hidden or incomplete plan section never shows
        // stale rows.
        subscriptions.clear()
        if (hidePlanSection) {
            return
        }
        val yearlyPrice: String?
        val yearlyMicros: Long?
        val monthlyPrice: String?
        val monthlyMicros: Long?
        if (billingService.hasSkuDetails()) {
            // If either sku is missing from the loaded details, the method returns with an empty
            // list and the button state is left unchanged.
            val yearlySkuDetails = billingService.skuDetails.firstOrNull { it.sku == model.yearlySku } ?: return
            val yearlyInfo = SkuDetailsEntry.priceInfo(yearlySkuDetails) ?: throw IllegalStateException("Required value was null.")
            yearlyPrice = yearlyInfo.price
            yearlyMicros = yearlyInfo.priceMicros
            val monthlySkuDetails = billingService.skuDetails.firstOrNull { it.sku == model.monthlySku } ?: return
            val monthlyInfo = SkuDetailsEntry.priceInfo(monthlySkuDetails) ?: throw IllegalStateException("Required value was null.")
            monthlyPrice = monthlyInfo.price
            monthlyMicros = monthlyInfo.priceMicros
        } else {
            // Without SKU details, prices come from the product list; a missing product leaves its
            // price null, and the titles then carry no price.
            val products = billingService.products
            val yearlySkuInfo = ListUtils.findFirst(products, SubscriptionSettingsActivity.YearlySkuMatcher(model)) as SkuInfo?
            yearlyPrice = yearlySkuInfo?.price
            yearlyMicros = yearlySkuInfo?.priceAmountMicros
            val monthlySkuInfo = ListUtils.findFirst(products, SubscriptionSettingsActivity.MonthlySkuMatcher(model)) as SkuInfo?
            monthlyPrice = monthlySkuInfo?.price
            monthlyMicros = monthlySkuInfo?.priceAmountMicros
        }
        // For a monthly price of "$1.99" this gives "1 Month ($1.99)"; with no price it is the
        // label followed by a trailing space.
        val monthlyTitle = "${Localizer.localize("1 Month")} ${if (monthlyPrice == null) "" else "(%s)".format(monthlyPrice)}"
        val monthlyPlan = PlanItem(monthlyTitle, Localizer.localize("Current plan"))
        // The monthly row starts checked and is labelled as the current plan, since plans only
        // show when the user is on monthly or has no purchase.
        monthlyPlan.selected = true
        subscriptions.add(monthlyPlan)
        // The yearly price and the discount summary appear only when both micro amounts are known,
        // so the discount is never computed from one side.
        val yearlyPriceText = if (monthlyMicros != null && yearlyMicros != null) {
            if (yearlyPrice == null) {
                throw IllegalStateException("Required value was null.")
            }
            "(%s)".format(yearlyPrice)
        } else ""
        val yearlySummary = if (monthlyMicros != null && yearlyMicros != null) {
            DiscountFormatter.formatDiscount(monthlyMicros, yearlyMicros)
        } else {
            ""
        }
        val yearlyTitle = "${Localizer.localize("1 Year")} ${yearlyPriceText}"
        val yearlyPlan = PlanItem(yearlyTitle, yearlySummary)
        subscriptions.add(yearlyPlan)
        if (DebugFlags.skuToasts) {
            if (monthlyMicros == null) {
                Toast.makeText(this, "Sku NOT loaded yet", Toast.LENGTH_SHORT).show()
            }
        }
        // Because the monthly row is preselected, change plan starts disabled until selectPlan
        // checks the yearly row.
        updateSubscription.isEnabled = false
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        val title = Localizer.localize("Subscription")
        setTitle(title)
        updateSubscription = findViewById(R.id.update_subscription_button)
        updateSubscription.text = Localizer.localize("Change plan")
        updateSubscription.setOnClickListener { view -> onUpdateClick(view) }
        val cancelledMessage = findViewById<TextView>(R.id.subscription_cancelled)
        cancelledMessage.text = Localizer.localize("Your subscription was cancelled")
        // Falls back to the "Update subscription" text when no "Restore subscription" translation
        // exists.
        var restoreTitle = Localizer.localize("Update subscription")
        if (Localizer.localizeOrNull("Restore subscription") != null) {
            restoreTitle = Localizer.localize("Restore subscription")
        }
        restoreSubscription = findViewById(R.id.restore_subscription_button)
        restoreSubscription.text = restoreTitle
        restoreSubscription.setOnClickListener { view -> onRestoreClick(view) }
        cancelSubscription = findViewById(R.id.cancel_subscription_button)
        cancelSubscription.text = Localizer.localize("Cancel subscription")
        cancelSubscription.setOnClickListener { view -> onCancelClick(view) }
        subscriptionSection = findViewById(R.id.subscription_plan_section)
        val planTitle = findViewById<TextView>(R.id.subscription_plan_title)
        planTitle.text = Localizer.localize("Subscription plan")
        val billingController = YoModel.requireBillingController()
        // Registered before the first reflectModel so purchase updates arriving later rebuild the
        // list.
        billingController.service.purchaseEvent.add(purchaseListener)
        reflectModel()
        // The adapter and list view are set before the SKU task starts, because its finish
        // listener calls notifyDataSetChanged on the adapter.
        subscriptionsAdapter = PlanAdapter()
        planList = findViewById<ListView?>(R.id.plan_list)
        planList?.adapter = subscriptionsAdapter
        val skuTask = billingController.createSkuDetailsTask(true)
        skuTask.onFinishSignal.addListener(SkuLoadedListener(this, this))
        skuTask.start()
        // Only for the APPBAZAR store, and only once the controller has started, purchases are
        // queried here with true; onResume queries them with false.
        if (AppComponents.store == Store.APPBAZAR && billingController.isStarted) {
            billingController.service.queryPurchases(true)
        }
    }

    override fun doDestroy() {
        val billingController = YoModel.requireBillingController()
        // Without this removal the service would keep calling back into a destroyed activity.
        billingController.service.purchaseEvent.remove(purchaseListener)
    }

    override fun onActivityResult(requestCode: Int, result: Int, data: Intent?) {
        // Request code 1 is the purchase flow started in updateSubscription()
        if (requestCode == 1) {
            val billingController = YoModel.requireBillingController()
            (billingController.service as AndroidBillingService).handleActivityResult(data)
            return
        }
        super.onActivityResult(requestCode, result, data)
    }

    /**
     * Re-queries purchases each time the activity returns to the foreground, such as after the
     * subscription page opened by cancel or restore.
     */
    override fun onResume() {
        super.onResume()
        val billingController = YoModel.requireBillingController()
        if (billingController.isStarted) {
            billingController.service.queryPurchases(false)
        }
    }

    /**
     * doCreate passes the same activity for both parameters; the first is used only as the Toast
     * context.
     */
    class SkuLoadedListener(private val activity: Activity, private val settingsActivity: SubscriptionSettingsActivity) : EventListener<TaskEvent> {
        /**
         * Runs when the SKU details task finishes and rebuilds the plans with whatever prices are
         * now available.
         */
        private fun onSkuLoaded(e: TaskEvent) {
            if (DebugFlags.skuToasts) {
                Toast.makeText(activity, "Sku loaded", Toast.LENGTH_SHORT).show()
            }
            settingsActivity.reflectModel()
            settingsActivity.subscriptionsAdapter.notifyDataSetChanged()
        }

        override fun onEvent(event: TaskEvent) {
            onSkuLoaded(event)
        }
    }

    private class PlanItem(val title: String, val summary: String?) {
        var selected = false
    }

    inner class PlanAdapter : BaseAdapter() {
        /**
         * Selects the row whatever isChecked is, then redraws so every other row is shown
         * unchecked.
         */
        private fun onPlanChecked(index: Int, buttonView: CompoundButton, isChecked: Boolean) {
            selectPlan(index)
            notifyDataSetChanged()
        }

        /**
         * Checking the row fires the checked listener set in getView, which leads to selectPlan.
         */
        private fun onPlanRowClick(view: View) {
            (view as SubscriptionCheckedPropertyView).setChecked(true)
        }

        override fun getCount() = subscriptions.size

        override fun getItem(position: Int): Any = subscriptions[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * Recycled views are reused; each one is rebound to the item at this position, with fresh
         * listeners capturing the current position.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
            var view = view
            if (view == null) {
                val inflater = parent.context.getSystemService("layout_inflater") as LayoutInflater
                view = inflater.inflate(R.layout.subscription_plan_list_item, parent, false)
            }
            val item = subscriptions[position]
            val planView = view as SubscriptionCheckedPropertyView
            planView.setTitle(item.title)
            planView.setSummary(item.summary)
            // The listener is cleared before setChecked so restoring a row's state does not call
            // onPlanChecked and reselect a plan during layout.
            planView.setOnCheckedChangeListener(null as CompoundButton.OnCheckedChangeListener?)
            planView.setChecked(item.selected)

            planView.setOnCheckedChangeListener { buttonView, isChecked -> onPlanChecked(position, buttonView, isChecked) }
            planView.setOnClickListener { view ->
                onPlanRowClick(view)
            }
            return view
        }
    }

    /**
     * Used with ListUtils.findFirst over the product list; checkNotNull throws if the matcher is
     * asked about a null item.
     */
    class MonthlySkuMatcher(private val model: BillingModel) : ListUtils.Matcher() {
        override fun matchesSku(): Boolean {
            return model.monthlySku == (checkNotNull(item) as SkuInfo).sku
        }
    }

    class YearlySkuMatcher(private val model: BillingModel) : ListUtils.Matcher() {
        /**
         * Same comparison as MonthlySkuMatcher, but against the model's yearly sku.
         */
        override fun matchesSku(): Boolean {
            return model.yearlySku == (checkNotNull(item) as SkuInfo).sku
        }
    }
}
