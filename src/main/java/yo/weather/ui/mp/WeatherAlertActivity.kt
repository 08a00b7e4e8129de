/*
 * Shows one weather alert, chosen by the required `abstractId` and `alertId` intent extras.
 * `WeatherAlertViewModel` loads it, and every `alertReport` change redraws the title, the alert
 * card, the headline and the sorted area list. A separate area-name LiveData is observed forever
 * from `doCreate` until `doDestroy`. The `destroyed` flag turns report callbacks that arrive after
 * `doDestroy` into no-ops.
 */
package yo.weather.ui.mp

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import ui.AlertCardBinder
import ui.AlertHelper
import ui.LandscapeButton
import ui.LayoutIds
import app.alert.AlertReport
import text.markup.AlertItem
import text.markup.WeatherAlertViewModel
import views.ViewUtils
import base.BaseModelActivity
import yo.lib.mp.model.YoModel

class WeatherAlertActivity : BaseModelActivity(YoModel.buildAsyncAccess()) {
    companion object {

    }

    /**
     * Set in `doDestroy` and checked first in `onAlertReportChanged`, so a late report never
     * touches the views.
     */
    private var destroyed = false
    private lateinit var viewModel: WeatherAlertViewModel
    private val areaNameObserver = Observer<String> { name -> onAreaNameChange(name) }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.weatherAlertActivity)
        // Both extras are required: if either is missing, the cast to String throws and creation
        // fails.
        val abstractId = intent.getStringExtra("abstractId") as String
        val alertId = intent.getStringExtra("alertId") as String
        val toolbar: Toolbar = findViewById(LandscapeButton.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this)[WeatherAlertViewModel::class.java]
        // This initial title is replaced through `AlertHelper.applyTitle` once a report arrives.
        title = viewModel.title
        // Sets the area name view from the current value right away instead of waiting for an
        // observer callback.
        refreshAreaName()
        viewModel.areaName.observeForever(areaNameObserver)
        viewModel.alertReport.observe { onAlertReportChanged(it) }
        // Loading starts only after the observers are registered, so its results reach the
        // handlers.
        viewModel.load(abstractId, alertId)
    }

    override fun doDestroy() {
        destroyed = true
        // The same observer instance registered in doCreate is removed here.
        viewModel.areaName.removeObserver(areaNameObserver)
    }

    private fun onAreaNameChange(name: String) {
        // The passed name is ignored; `refreshAreaName` re-reads the value from the view model.
        refreshAreaName()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onAlertReportChanged(alertReport: AlertReport?) {
        if (destroyed) {
            return;
        }
        AlertHelper.applyTitle(this, alertReport?.title)
        // With no current alert, only the title is applied and the rest of the screen keeps its
        // previous content.
        val alert = viewModel.currentAlert ?: return
        val alertItem = AlertItem(alert)
        val cardView = findViewById<CardView>(LandscapeButton.alertCard)
        bindAlertCard(alertItem, cardView)
        val headlineView = findViewById<TextView>(LandscapeButton.headline)
        headlineView.isVisible = alertItem.headline() != null
        headlineView.text = alertItem.headline() ?: ""
        val areaNamesView = findViewById<TextView>(LandscapeButton.areas)
        // Names are sorted in natural String order, so ["Lyon", "Brest"] shows as "Brest, Lyon". A
        // null list hides the view and leaves its old text.
        val areaNames = alertItem.areas()?.sorted()
        ViewUtils.setVisible(areaNamesView, areaNames != null)
        if (areaNames != null) {
            areaNamesView.text = areaNames.joinToString(", ")
        }
    }

    private fun bindAlertCard(alertItem: AlertItem, view: View) {
        // The only caller has already checked that `currentAlert` is non-null, so this throw
        // guards a precondition.
        val alert = viewModel.currentAlert ?: throw IllegalStateException("Required value was null.")
        val headlineView = view.findViewById<TextView>(LandscapeButton.cardHeadline)
        headlineView.isVisible = alert.headline != null
        headlineView.text = alert.headline ?: ""
        AlertCardBinder.bind(view, alertItem)
        // When the alert has an overview, the source view is not touched here.
        if (alert.overview == null) {
            val sourceView = view.findViewById<TextView>(LandscapeButton.source)
            sourceView.isVisible = alert.source != null
            if (alert.source != null) {
                sourceView.text = alert.source
            }
        }
    }

    private fun findAreaNameView(): TextView {
        return findViewById(LandscapeButton.areaName)
    }

    /**
     * `findAreaNameView` looks the view up again on every call. A null value hides the view and
     * leaves its text unchanged.
     */
    private fun refreshAreaName() {
        val areaNameValue = viewModel.areaName.value
        ViewUtils.setVisible(findAreaNameView(), areaNameValue != null)
        if (areaNameValue != null) {
            findAreaNameView().text = areaNameValue
        }
    }
}
