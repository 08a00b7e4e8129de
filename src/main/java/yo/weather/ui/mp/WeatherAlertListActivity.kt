/*
 * Lists every alert of one report, chosen by the required `abstractId` extra, and opens
 * `WeatherAlertActivity` for clickable rows. `AlertListViewModel.load` starts the fetch, and each
 * delivery of `alerts` puts a new `AlertReportAdapter` on the RecyclerView. Each row is bound
 * through `AlertCardBinder`, plus its own open icon and source line. The area-name LiveData is
 * observed forever until `doDestroy`, and `destroyed` makes later report callbacks do nothing.
 * `SpacingItemDecoration` puts a gap below each row except the last.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.AlertCardBinder
import ui.AlertHelper
import ui.LandscapeButton
import ui.LayoutIds
import app.alert.AlertReport
import text.markup.AlertItem
import text.markup.AlertListViewModel
import views.ViewUtils
import base.BaseModelActivity
import yo.lib.mp.model.YoModel
import util.DebugFlags

class WeatherAlertListActivity : BaseModelActivity(YoModel.buildAsyncAccess()) {
    companion object {

    }

    private var destroyed = false
    private lateinit var viewModel: AlertListViewModel
    private val areaNameObserver = Observer<String> { name -> onAreaNameChange(name) }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.weatherAlertListActivity)
        // Required: a missing extra makes the cast throw. It is also handed to each row's intent
        // so the detail screen can look up the same report.
        val abstractId = intent.getStringExtra("abstractId") as String
        val toolbar: Toolbar = findViewById(LandscapeButton.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this)[AlertListViewModel::class.java]
        title = viewModel.title
        val areaNameView = findAreaNameView()
        // The view is shown only for a non-null name; the text is assigned either way.
        ViewUtils.setVisible(areaNameView, viewModel.areaName.value != null)
        findAreaNameView().text = viewModel.areaName.value
        viewModel.areaName.observeForever(areaNameObserver)
        val recyclerView = findViewById<RecyclerView>(LandscapeButton.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(SpacingItemDecoration(DebugFlags.dp(0)))
        // The callback captures the list view and `abstractId` so it can attach an adapter once
        // the report is delivered.
        viewModel.alerts.observe { alertReport -> onAlertsLoaded(recyclerView, abstractId, alertReport) }
        viewModel.load(abstractId)
    }

    override fun doDestroy() {
        destroyed = true
        // The same observer instance registered in doCreate is removed here.
        viewModel.areaName.removeObserver(areaNameObserver)
    }

    private fun onAreaNameChange(name: String) {
        // The view is shown once a name arrives.
        findAreaNameView().text = name
        ViewUtils.setVisible(findAreaNameView(), true)
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onAlertsLoaded(view: RecyclerView, abstractId: String, alertReport: AlertReport?) {
        if (destroyed) {
            return;
        }
        AlertHelper.applyTitle(this, alertReport?.title)
        // A null report still resets the title, but the list keeps whatever adapter it had.
        if (alertReport == null) return;
        // Each delivery replaces the whole adapter rather than updating the existing one.
        view.adapter = AlertReportAdapter(alertReport, abstractId)
    }

    class AlertReportAdapter(
            private val alertReport: AlertReport,
            private val abstractId: String)
        : RecyclerView.Adapter<AlertViewHolder>() {

        override fun getItemCount() = alertReport.alerts.size

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            val view: View = holder.itemView
            val alert = alertReport.entries.get(position)
            val item = AlertItem(alert)
            val icon = view.findViewById<ImageView>(LandscapeButton.openIcon)
            ViewUtils.setVisible(icon, item.isClickable())
            // Only clickable alerts get a listener; other rows have any earlier listener cleared.
            if (item.isClickable()) {
                // The extras match the two keys `WeatherAlertActivity` requires, with this row's
                // alert id.
                holder.itemView.setOnClickListener { view: View ->
                    val intent = Intent(view.context, WeatherAlertActivity::class.java)
                    intent.putExtra("abstractId", abstractId)
                    intent.putExtra("alertId", alert.id)
                    holder.itemView.context.startActivity(intent)
                }
            } else {
                // Holders are recycled, so without this a non-clickable row could keep the handler
                // of an alert bound to it before.
                holder.itemView.setOnClickListener(null)
            }
            AlertCardBinder.bind(view, item)
            val sourceView = view.findViewById<TextView>(LandscapeButton.source)
            // A null source hides the line and leaves its previous text in place.
            sourceView.isVisible = alert.source != null
            if (alert.source != null) {
                sourceView.text = alert.source
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlertViewHolder {
            val v = LayoutInflater.from(viewGroup.context)
                .inflate(LayoutIds.weatherAlertItem, viewGroup, false)
            return AlertViewHolder(v);
        }
    }

    /**
     * Holds no view references, so `onBindViewHolder` finds the row's child views again on every
     * bind.
     */
    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Adds `spacing` below every item except the last. With three items, positions 0 and 1 get a
     * bottom gap and position 2 gets none.
     */
    class SpacingItemDecoration(
        private val spacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Without an adapter there is no item count to compare against, so no offset is added.
            val adapter = parent.adapter ?: return;
            // The last item keeps the rect as RecyclerView passed it, so no gap is left after the
            // list ends.
            if (parent.getChildAdapterPosition(view) != adapter.itemCount - 1) {
                outRect.top = 0
                outRect.bottom = spacing
            }
        }
    }

    private fun findAreaNameView(): TextView {
        return findViewById(LandscapeButton.areaName)
    }
}
