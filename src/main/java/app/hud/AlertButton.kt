/*
 * A round HUD button that shows the weather alert state of the current location and opens alert
 * details when pressed. When it is added to the stage, it subscribes on the model thread to
 * options, forecast settings and the loader's weather changes, and it subscribes directly to
 * current-weather changes. Each event rereads the alert level from the report on the model thread
 * and posts it through threadController, where applyAlertLevel stores it and updateVisibility sets
 * visibility, icon and badge colors. Stage removal undoes the same subscriptions, and a click
 * posts to the model thread to open one alert or the alert list.
 */
package app.hud

import app.alert.AlertReport
import app.config.AppComponents
import app.forecast.AlertSeverity
import app.forecast.TaskFactory
import app.localization.Localizer
import app.location.LocationController
import app.reporting.Analytics
import app.reporting.Crashlytics
import app.ui.AppUi
import app.view.HostView
import app.weather.CurrentWeather
import app.weather.LocationWeather
import data.WeatherData
import text.markup.AlertListViewModel
import geometry.DebugFlags
import geometry.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.Circle
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel

class AlertButton(private val hostView: HostView) : RsButton() {
    /**
     * When set, updateVisibility also hides the button while alertLevel is "unknown". It is only
     * read there, so a change shows on the next update.
     */
    private var hideWhenUnknown = false
    private var transparentBackground = false
    /**
     * Applied last in updateVisibility, so false hides the button whatever the report says.
     */
    private var alertsEnabled = true
    /**
     * The dot is drawn at the top-right corner by doLayout. The overlay is added first, so it sits
     * behind the dot. Being 1 dp larger, it shows as a ring: at dpiScale 2 the radii are 10 and 8,
     * leaving a 2 px white rim.
     */
    private val backgroundShape = Circle()
    private val overlayShape = Circle()
    var onClickAction: () -> Unit
    /**
     * Starts as "unknown", so the first real level differs and triggers updateVisibility.
     * applyAlertLevel ignores a repeat of the same value.
     */
    private var alertLevel = "unknown"
    private val weatherChangeListener: (Event) -> Unit
    private val optionsListener: EventListener<Any?>
    private val alertReportListener: (WeatherData?) -> Unit
    private val refreshCallback: () -> Unit

    init {
        backgroundShape.setColor(0xFFFFFF)
        backgroundShape.setAlpha(0.5f)
        overlayShape.setColor(0xFFFFFF)
        overlayShape.setAlpha(0.8f)
        // A public var, so callers can replace the click behavior; doClick logs and then invokes
        // whatever is set here.
        onClickAction = ::onButtonClicked
        val scale = hostView.stage.uiManager.dpiScale
        setName("warningButton")
        setInteractive(true)
        setRound(true)
        setCompact(true)
        setIcon(AppUi.instance.iconAtlas.getTexture("info_outline"))
        setTheme(hostView.screen.theme())
        overlayShape.radius = 5 * scale
        addChild(overlayShape)
        backgroundShape.radius = 4 * scale
        addChild(backgroundShape)
        weatherChangeListener = ::onCurrentWeatherChanged
        optionsListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                threadController.post {
                    if (isDisposed) return@post
                }
            }
        }
        alertReportListener = ::onAlertReportChanged
        refreshCallback = ::onSettingsChanged
    }

    private var buttonName = "round-button"

    /**
     * Resolved through the host context on every access rather than cached.
     */
    val model: LocationController
        get() {
            return hostView.context.getLocationController()
        }

    private val alertEvents: CurrentWeather
        get() {
            val model = model
            return model.loader.currentWeatherService
        }

    /**
     * Looked up by location id on each access. A null result means no report: refreshAlertLevel
     * turns it into "unknown", and updateVisibility hides the button.
     */
    val currentReport: AlertReport?
        get() {
            val model = model
            return AlertListViewModel.loadReport(model.getLocationId())
        }

    /**
     * The shown location's id is read on the UI side, and the report is read on the model thread
     * where the loader data lives.
     */
    private fun onButtonClicked() {
        // The id is taken before the post, so the alert screen opens for the location shown at
        // click time. The !! throws if no location id is set.
        val locationId = model.getLocationId()!!
        Platform.modelThread.post {
            navigateToAlerts(locationId)
        }
    }

    /**
     * checkNotNull throws IllegalStateException if the report is gone by the time this runs.
     * Exactly one item opens that alert by id, unless the debug flag forces the list. Zero items,
     * or two or more (for example 3), open the list.
     */
    private fun navigateToAlerts(homeId: String) {
        val report = currentReport
        checkNotNull(report)
        log("action")
        Analytics.logEvent("alert_button_action", null)
        if (report.items.size == 1 && !DebugFlags.alwaysShowAlertList) {
            val alertItem = report.items.get(0)
            hostView.navigator
                .openAlert(homeId, alertItem.id)
        } else {
            hostView.navigator.openAlerts(homeId)
        }
    }

    private fun registerAlertListeners(loader: LocationWeather) {
        // This runs from a model-thread post, which can arrive after disposal, so a disposed
        // button subscribes to nothing.
        if (isDisposed) {
            return
        }
        YoModel.options.onChange.addListener(optionsListener)
        log("onAlertInfoChange added")
        TaskFactory.settings.onChange.addCallback(refreshCallback)
        val weatherLoader = loader
        weatherLoader.weatherChangedEvent.add(alertReportListener)
        // Syncs the level right away instead of waiting for the first change event.
        refreshAlertLevel()
    }

    /**
     * Must pass the same stored listener instances as registerAlertListeners so the removals match
     * the additions.
     */
    private fun unregisterAlertListeners(loader: LocationWeather) {
        YoModel.options.onChange.removeListener(optionsListener)
        TaskFactory.settings.onChange.unsubscribe(refreshCallback)
        val weatherLoader = loader
        weatherLoader.weatherChangedEvent.remove(alertReportListener)
    }

    /**
     * Reads the level on the calling model-thread context and applies it on the button's thread.
     * Every weather, report and settings path funnels through here.
     */
    private fun refreshAlertLevel() {
        val level = currentReport?.level ?: "unknown"
        threadController.post {
            applyAlertLevel(level)
        }
    }

    private fun applyAlertLevel(level: String) {
        if (isDisposed) {
            return
        }
        if (alertLevel == level) {
            return
        }
        alertLevel = level
        updateVisibility()
    }

    private fun onSettingsChanged() {
        refreshAlertLevel()
    }

    private fun onAlertReportChanged(value: WeatherData?) {
        refreshAlertLevel()
    }

    /**
     * The level refresh goes via the model thread, but updateVisibility runs at once with the old
     * alertLevel. If the level later changes, applyAlertLevel runs updateVisibility again.
     */
    private fun onCurrentWeatherChanged(e: Event) {
        log("WarningButton.onCurrentWeatherChange()")
        Platform.modelThread.post {
            refreshAlertLevel()
        }
        updateVisibility()
    }

    /**
     * True only when AlertSeverity.compare ranks the current level above "minor"; it decides
     * whether the corner dot shows.
     */
    fun isMinorAlert(): Boolean {
        val alertLevel = alertLevel
        return AlertSeverity.compare(alertLevel, "minor") > 0
    }

    private fun updateVisibility() {
        val mainInfo = model.requireMainInfo()
        val report = currentReport
        val providerId = report?.source?.id

        // Reports from the "gidromet" provider are hidden when the language is "uk", or when the
        // location is outside Russia and the language is not "ru". Outside Russia with "en" hides
        // them; in Russia with "en" shows them; outside Russia with "ru" shows them.
        var disableGidromet = providerId == "gidromet"
        disableGidromet =
            disableGidromet && (!mainInfo.isRussia && Localizer.language != "ru" || Localizer.language == "uk")

        // Visibility is built in stages, and each later stage can only turn it off.
        val v = (AppComponents.isAlertButtonAvailable() && report != null) && !disableGidromet
        setVisible(v)

        if (hideWhenUnknown) {
            setVisible(isVisible() && alertLevel != "unknown")
        }

        setVisible(isVisible() && alertsEnabled)

        // The icon and colors change only while the button is visible and the report has at least
        // one item.
        if (isVisible() && report != null && report.items.isNotEmpty()) {
            val alert = report.icon
            var icon = if (alert != null) AppUi.instance.iconAtlas.findTexture(alert.iconId) else null
            // A missing or unfound icon falls back to info_outline and records a non-fatal report
            // with the icon id and item count.
            if (icon == null) {
                val crashlytics = Crashlytics
                crashlytics.setStringKey("iconId", alert?.iconId)
                crashlytics.setIntKey("alertReport.size", report.items.size)
                crashlytics.recordException(IllegalStateException("icon missing"))
                icon = AppUi.instance.iconAtlas.getTexture("info_outline")
            }
            setIcon(icon)
            val skin = this.skin as AlphaSkin

            if (alert != null) {
                // The shapes are reset to a white dot before the level-specific paint, so a lower
                // level after a higher one does not keep the red.
                backgroundShape.setVisible(isMinorAlert())
                backgroundShape.setAlpha(0.5f)
                backgroundShape.setColor(0xffffff)
                overlayShape.setVisible(false)

                // default background
                skin.setBackgroundColorKey("backgroundColor")
                if (transparentBackground) {
                    skin.setBackgroundAlphaKey(null)
                    skin.setBackgroundAlpha(0f)
                } else {
                    skin.setBackgroundAlphaKey("backgroundAlpha")
                }

                // "extreme" paints the whole skin background dark red and hides the dot. Any other
                // valid level turns the dot red and shows the white ring behind it.
                if (alertLevel != "unknown" && AlertSeverity.isValid(alertLevel)) {
                    when {
                        alertLevel == "extreme" -> {
                            backgroundShape.setVisible(false)
                            skin.setBackgroundColorKey(null)
                            skin.setBackgroundAlphaKey("backgroundAlpha")
                            skin.setBackgroundColor(0xAF1900) // dark red
                            skin.setBackgroundAlpha(Float.NaN)
                        }
                        else -> {
                            backgroundShape.setColor(0xAF1900) // dark red
                            overlayShape.setVisible(true)
                        }
                    }
                }
            }
        }
    }

    override fun doClick() {
        Analytics.logEvent("landscape_button_action", null)
        onClickAction.invoke()
    }

    /**
     * The loader is captured on this thread before posting, so registration uses the same loader
     * that doStageRemoved later unregisters.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        log("AlertButton.doStageAdded()")
        val loader = this.model.loader
        Platform.modelThread.post {
            registerAlertListeners(loader)
        }
        this.alertEvents.weatherChanged.add(weatherChangeListener)
        // Runs at once with whatever level is already stored; the posted registration refreshes it
        // afterwards.
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        log("AlertButton.doStageRemoved()")
        val loader = this.model.loader
        Platform.modelThread.post {
            unregisterAlertListeners(loader)
        }
        this.alertEvents.weatherChanged.remove(weatherChangeListener)
    }


    /**
     * The dot's center is placed one radius in from the top-right corner. For example, width 48
     * and radius 8 put it at (40, 8). The ring follows the dot only while the dot is visible.
     */
    override fun doLayout() {
        super.doLayout()
        if (backgroundShape.isVisible()) {
            backgroundShape.setX(width - backgroundShape.radius)
            backgroundShape.setY(backgroundShape.radius)
            if (overlayShape.isVisible()) {
                overlayShape.setX(backgroundShape.getX())
                overlayShape.setY(backgroundShape.getY())
            }
        }
    }

    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        buttonName = value
    }

    /**
     * Only read by updateVisibility, so it takes effect on the next update.
     */
    fun setTransparentBackground(value: Boolean) {
        transparentBackground = value
    }

    fun setAlertsEnabled(value: Boolean) {
        if (alertsEnabled == value) return
        alertsEnabled = value
        updateVisibility()
    }

    fun setHideWhenUnknown(value: Boolean) {
        this.hideWhenUnknown = value
    }
}
