/*
 * Lazily builds a CommentListLoader whose settings mirror rootView.window.settings.state in both
 * directions and which shows how many forecast days the license allows. When the window state
 * changes, panListener copies it into the view, raising suppressUpdates so stateListener ignores
 * the echo. When the view's settings change, stateListener stops landscape inertia and writes them
 * back to the window. License changes reach updateLicenseInfo through a posted task.
 * getOrCreateView must run before the listeners can fire, and dispose detaches everything only if
 * a view was built.
 */
package app.hud

import panel.CommentListLoader
import root.CopyrightBar
import rs.core.event.EventListener
import state.StateValue
import yo.lib.mp.model.YoModel

open class ForecastPanelController(private val rootView: CopyrightBar) {
    lateinit var view: CommentListLoader
        private set
    /**
     * Starts true so stateListener ignores changes fired while createView wires up the view;
     * createView clears it at its end, and panListener sets it around each copy.
     */
    private var suppressUpdates = true
    private val panListener: EventListener<StateValue>
    private val stateListener: EventListener<StateValue>

    init {
        panListener = object : EventListener<StateValue> {
            override fun onEvent(value: StateValue) {
                // Raised during the copy so the view's change event is not written straight back
                // into the window state.
                suppressUpdates = true
                val d = rootView.window.settings.state
                view.settings.setValue(d)
                suppressUpdates = false
            }
        }
        stateListener = object : EventListener<StateValue> {
            override fun onEvent(value: StateValue) {
                if (suppressUpdates) return
                // Inertia is stopped before the view's settings replace the window state.
                rootView.host.landscapeNest.getController().stopInertia()

                rootView.window.settings.state.setValue(view.settings)
            }
        }
    }

    private val licenseListener: () -> Unit = licenseChange@{
        // The refresh is posted only while rootView is not attached; when it is attached the
        // change is dropped.
        if (rootView.isAttached) return@licenseChange
        rootView.stage.threadController.post { updateLicenseInfo() }
    }

    private fun createView(): CommentListLoader {
        val stage = rootView.stage
        val metrics = stage.metrics
        val density = metrics.density
        val window = rootView.window
        window.settings.state.changes.add(panListener)
        view = CommentListLoader(window.view)
        view.isScrollable = true
        view.settings.changes.add(stateListener)
        // The first sync runs while suppressUpdates is still true, so stateListener returns early
        // and nothing is written back.
        view.settings.setValue(window.settings.state)
        // 20 units scaled by density, e.g. a density of 2 gives 40.
        view.verticalOffset = (20 * density).toInt()
        suppressUpdates = false
        updateLicenseInfo()

        val licenseManager = YoModel.licenseManager
        // Subscribed only after the view exists, because updateLicenseInfo writes to view.
        licenseManager.onChange.add(licenseListener)

        return view
    }

    open fun dispose() {
        // Calling dispose before getOrCreateView does nothing, since no listeners were registered.
        if (::view.isInitialized) {
            val licenseManager = YoModel.licenseManager
            licenseManager.onChange.remove(licenseListener)

            rootView.window.settings.state.changes.remove(panListener)
            view.settings.changes.remove(stateListener)
            view.dispose()
        }
    }

    private fun updateLicenseInfo() {
        val licenseManager = YoModel.licenseManager
        // A free license passes its day limit, e.g. 3; any other license passes -1.
        val forecastLimitedDaysCount = if (licenseManager.isFree()) licenseManager.limitedDaysCount else -1
        view.setLimitedDays(forecastLimitedDaysCount)
    }

    fun getOrCreateView(): CommentListLoader {
        // createView already assigns view itself, so this assignment stores the same instance
        // again.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }
}
