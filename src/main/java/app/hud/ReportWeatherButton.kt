/*
 * Round HUD button that opens the weather report screen and is visible only under conditions read
 * from the model. While staged, it listens to location and option changes on the model thread,
 * computes eligibility there and posts the result to its own thread. Orientation changes re-apply
 * that cached result without querying the model again.
 */
package app.hud

import app.reporting.Analytics
import config.AppFlags
import dpi.AppContext
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import view.AppView
import widgets.TestButton
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoModel

class ReportWeatherButton(private val view: AppView) : TestButton() {
    private var reportVisible = false
    /**
     * Last eligibility computed on the model thread; reportVisible is its copy on the button's
     * thread.
     */
    private var stable = false

    private val locationListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            refreshVisibility()
        }
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshVisibility()
        }
    }

    init {
        setRound(true)
        setIcon(AppContext.get().iconFactory().create("report_weather"))
        setTheme(view.hud().theme())
    }

    override var skinName: String = "round-button"

    private fun onReportClicked() {
        Analytics.trackEvent("ugc_weather_button_action", null)
        UiSchemeController.markSeen("reportWeatherButton")
        view.navigation().openReportWeather()
    }

    private fun subscribeWeather() {
        if (isDisposed) return
        refreshVisibility()
        YoModel.locationManager.onChange.add(locationListener)
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unsubscribeWeather() {
        YoModel.locationManager.onChange.remove(locationListener)
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun refreshVisibility() {
        // Fails unless called on the model thread; both listeners fire there, and subscribeWeather
        // is posted there.
        Platform.modelThread().checkThread()
        val isHome = YoModel.locationManager.selectedId == "#home"
        // Eligible only when the view mode is neither 2 nor 3, UGC is allowed and the selected
        // location id is "#home".
        stable = view.getMode() != 3
                && view.getMode() != 2
                && AppFlags.isUgcAllowed()
                && isHome
        threadController.post {
            if (!isDisposed) {
                reportVisible = stable
                updateVisibility()
            }
        }
    }

    private fun onOrientationChange(event: Any?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        var visible = reportVisible
        // On phones the button also needs portrait orientation; on other devices orientation is
        // ignored.
        if (visible && AppFlags.isPhone()) {
            visible = requireStage().isPortrait()
        }
        setVisible(visible)
    }

    override fun doClick() {
        // The click is handled on the model thread, where it records analytics, marks the button
        // as seen and opens the report screen.
        Platform.modelThread().post {
            onReportClicked()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // subscribeWeather refreshes before adding listeners, so the state is already set before
        // the first change event arrives.
        Platform.modelThread().post {
            subscribeWeather()
        }
        requireStage().orientationSignal().add(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().orientationSignal().remove(::onOrientationChange)
        Platform.modelThread().post {
            this.unsubscribeWeather()
        }
    }
}
