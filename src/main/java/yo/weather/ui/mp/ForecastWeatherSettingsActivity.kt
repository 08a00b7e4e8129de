/*
 * Shows forecast settings as a vertical list and hands every user action to a `Controller` view
 * model. In `doCreate` the intent extras go to `load`, and the view model's `items` feed the
 * adapter. A row click passes the matching item to `select`. The view model talks back through its
 * callbacks: `onDialogRequest` opens a Yes/No dialog whose answer goes to `confirm` or `decline`,
 * and `onFinishRequest` closes the activity. The title comes from a forever-observed LiveData that
 * must be removed in `doDestroy`.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.BundleToMap
import app.localization.Localizer
import controls.DialogRequest
import ui.ForecastSettingsAdapter
import ui.LandscapeButton
import ui.LayoutIds
import parcel.ParcelableMap
import text.markup.Controller
import base.BaseModelActivity
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : BaseModelActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: Controller
    private lateinit var recyclerView: RecyclerView

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.forecastWeatherSettingsActivity)
        val toolbar: Toolbar = findViewById(LandscapeButton.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // `ViewModelProvider` hands back the same instance when the activity is recreated. The
        // callbacks below are therefore reassigned on each creation so they point at the current
        // activity.
        viewModel = ViewModelProvider(this)[Controller::class.java]
        viewModel.onDialogRequest = this::onStateChanged
        viewModel.onFinishRequest = this::onFinishRequested
        // `observeForever` ignores the lifecycle, so this observer stays registered until
        // `doDestroy` removes it.
        viewModel.titleLiveData.observeForever(titleObserver)
        // Without extras, `load` receives null; otherwise the Bundle is converted to a map and
        // wrapped.
        viewModel.load(intent.extras?.let { ParcelableMap(BundleToMap.convert(it)) })
        recyclerView = findViewById(LandscapeButton.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ForecastSettingsAdapter()
        recyclerView.adapter = adapter
        // The adapter shares the view model's `items` list, so the positions it reports index the
        // same list that `onItemClick` reads.
        adapter.items = viewModel.items
        adapter.onItemClick = { position -> onItemClick(position) }

    }

    override fun doDestroy() {
        viewModel.titleLiveData.removeObserver(titleObserver)
    }

    override fun onBackPressed() {
        // The view model gets first say: a true result means it handled the press and the activity
        // stays open.
        if (viewModel.consumeBack()) return
        super.onBackPressed()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    /**
     * Keeping one instance in a field lets `doDestroy` remove exactly the observer `doCreate`
     * registered. Field initializers run at construction, so it is set before `doCreate` uses it.
     */
    private val titleObserver: (String) -> Unit = this::onTitleChanged

    private fun onStateChanged(state: DialogRequest) {
        showConfirmDialog(state)
    }

    private fun onFinishRequested() {
        finish()
    }

    private fun onItemClick(position: Int) {
        val item = viewModel.items.get(position)
        viewModel.select(item)
    }

    private fun onTitleChanged(title: String) {
        setTitle(title)
    }

    /**
     * Only the two buttons report back. Dismissing the dialog any other way calls neither
     * `confirm` nor `decline`.
     */
    private fun showConfirmDialog(state: DialogRequest) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(state.message)
        dialogBuilder.setPositiveButton(Localizer.get("Yes")) { _, _ -> onConfirmYes() }
        dialogBuilder.setNegativeButton(Localizer.get("No")) { _, _ -> onConfirmNo() }
        dialogBuilder.create().show()
    }

    private fun onConfirmYes() {
        viewModel.confirm()
    }

    private fun onConfirmNo() {
        viewModel.decline()
    }
}
