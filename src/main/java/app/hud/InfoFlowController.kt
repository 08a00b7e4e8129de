/*
 * Builds a vertical stack of HUD info panels (a landscape panel, a landscape choice panel, the
 * now-weather panel and a bottom panel) under one root panel. It shows or hides that root from app
 * flags, an option, the screen mode and modal state. It then places each visible panel around the
 * time bar and forecast views when the screen calls layoutPanels with a top offset. Visibility and
 * resize events from the panels trigger refresh, which asks for a new layout. Changes to the
 * each-day weather model push the current weather error into the now panel, and unbind undoes the
 * constructor's subscriptions and disposes the panels.
 */
package app.hud

import config.AppFlags
import geometry.DebugFlags
import geometry.Platform
import landscape.ui.LandscapeChoicePanel
import layout.HorizontalLayout
import app.localization.Localizer
import app.reporting.Crashlytics as ErrorReporter
import rs.core.event.Event
import rs.core.event.EventListener
import weather.NowPanel
import widget.Panel
import yo.core.options.GeneralOptions

class InfoFlowController(private val screen: LandscapeHud) {
    private val panels = ArrayList<Panel>()
    /**
     * Handles settings requests from the now panel and is attached only in weather source mode 1.
     * Work is posted to the main thread. The id "currentSettings" opens the current-settings
     * screen; any other id is reported through the error reporter and then falls back to the
     * general settings screen.
     */
    private val settingsListener = object : EventListener<String> {
        override fun onEvent(value: String) {
            Platform.getMain().post {
                val view = screen.getRootView().getNavigator()
                when (value) {
                    "currentSettings" -> {
                        view.showCurrentSettings()
                    }

                    else -> {
                        ErrorReporter.throwException(IllegalStateException("Unexpected event id"))
                        view.showSettings()
                    }
                }
            }
        }
    }
    /**
     * Created at construction from the moment model, since the listeners and the init block both
     * use it; it is also one of the entries in panels.
     */
    private var nowPanel: NowPanel = NowPanel(screen.getRootView().getSceneModel().getMomentModel())

    private val errorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // checkNotNull throws IllegalStateException if the panel fires onError while holding
            // no error. The error is read before posting, so the dialog shows the error present
            // when the event fired.
            val error = checkNotNull(nowPanel.getError())
            Platform.getMain().post {
                var message = error.getUserMessage()
                // The developer message is the fallback when no user-facing message is set.
                if (message == null) {
                    message = error.getDeveloperMessage()
                }
                val dialog = screen.getRootView().getNavigator().createAlert()
                dialog.setTitle(Localizer.translate("Error"))
                dialog.setMessage(message)
                dialog.show()
            }
        }
    }

    private val visibilityListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }

    private val sizeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }

    /**
     * Runs on each change of the each-day weather model: it copies the current weather error into
     * the now panel and redraws it, so the panel's error state follows the latest data.
     */
    private val refreshHandler = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            nowPanel.setError(screen.getView().getModel().getLocationWeather().current.weather.error)
            nowPanel.update()
        }
    }

    private var root: Panel
    private var forecastPanel: LandscapeChoicePanel
    private var bottomPanel: BottomPanel

    /**
     * Shared by the visibility and resize events of every panel. The root is invalidated and a
     * screen layout is requested so that layoutPanels runs again with the new sizes.
     */
    private fun refresh() {
        root.invalidate()
        screen.requestLayout()
        updateVisibility()
    }

    private val layoutListener: () -> Unit = {
        updateVisibility()
    }

    init {
        HorizontalLayout().setMode(5)
        root = Panel()
        root.setName("info-flow")

        panels.add(AppLandscapePanel(screen))
        forecastPanel = LandscapeChoicePanel(screen)
        panels.add(forecastPanel)

        val panel = nowPanel
        // Extras are shown unless either debug flag asks for a minimal or extras-free UI.
        panel.showExtraInfo = !DebugFlags.minimalUi && !DebugFlags.hideNowPanelExtras
        panels.add(panel)
        panel.setSkin(screen.getSkin())
        // The now panel becomes interactive and forwards settings and error events only in weather
        // source mode 1; in any other mode those listeners are never attached.
        val isControlWeatherSourceMode = screen.getRootView().getWeatherSourceMode() == 1
        panel.setInteractive(isControlWeatherSourceMode)
        if (isControlWeatherSourceMode) {
            panel.onSettingsRequest.addListener(settingsListener)
            panel.onError.addListener(errorListener)
        }

        bottomPanel = BottomPanel()
        bottomPanel.setPanelStyle(screen.requireStage().getUiManager().getStyleSheet().getPanelStyle())
        panels.add(bottomPanel)

        // The order of panels here is the top-to-bottom order that layoutPanels stacks them in.
        for (panelEntry in panels) {
            val panel = panelEntry
            panel.onVisibilityChange.addListener(visibilityListener)
            panel.onResize.addListener(sizeListener)
            root.addChild(panel)
        }

        val eachDayModel = screen.getWeatherController().getEachDayModel()
        eachDayModel.onChange.addListener(refreshHandler)

        screen.onStateChange.addCallback(layoutListener)

        // Sets the initial visibility before any state-change callback has fired.
        updateVisibility()
    }

    private fun updateVisibility() {
        // The root shows only when the compact HUD flag or the info-flow option is on, the screen
        // mode is 0, and no modal is open.
        val isVisible = (AppFlags.isCompactHud() || GeneralOptions.isInfoFlowEnabled()) && screen.getMode() == 0 && !screen.isModalOpen()
        root.setVisible(isVisible)
    }

    /**
     * Reverses the constructor's subscriptions. The panel list is cleared after disposal, so a
     * later layoutPanels call places nothing and sets the root height to 0.
     */
    fun unbind() {
        for (panel in panels) {
            panel.onVisibilityChange.removeListener(visibilityListener)
            panel.onResize.removeListener(sizeListener)
            panel.dispose()
        }
        panels.clear()
        nowPanel.onSettingsRequest.removeListener(settingsListener)
        nowPanel.onError.removeListener(errorListener)
        screen.onStateChange.removeCallback(layoutListener)
        screen.getWeatherController().getEachDayModel().onChange.removeListener(refreshHandler)
    }

    fun getRoot(): Panel {
        return root
    }

    /**
     * Places the visible panels in list order, starting at top and stacking downward by height
     * plus padding. The root height is set to the total, which includes the padding after the last
     * panel.
     */
    fun layoutPanels(top: Float) {
        var y = top
        val stage = screen.stage!!
        val scale = stage.getUiManager().getScale()
        HorizontalLayout().setMode(5)
        Panel().setName("info-flow")

        val padding = 4 * scale
        val xPadding = 16 * scale
        val stageWidth = screen.getWidth()
        val eachDayPanel = screen.getEachDayController().getContainer()
        var h = 0f
        var isFirstUpdated = true
        val microTimePos = AppFlags.isMicroTimePosition()
        for (panelEntry in panels) {
            val panel = panelEntry
            // Hidden panels take no space in the stack.
            if (!panel.isVisible) continue
            val isBottomPanel = panel === bottomPanel && bottomPanel.isVisible
            var x = stageWidth / 2 - panel.getWidth() / 2
            // With the micro time position flag, panels stay centred. The exception is the bottom
            // panel, which spans the stage width minus four xPadding and starts at 2 * xPadding.
            if (microTimePos) {
                if (isBottomPanel) {
                    bottomPanel.setWidth(stageWidth - 4 * xPadding)
                    x = 2 * xPadding
                }
                if (isFirstUpdated) {
                    isFirstUpdated = false
                }
            } else {
                val landscapePanel = screen.getTimeBar().getFullPanel()
                val nonLandscapeTwoPanel = screen.getTimeBar().getShortPanel()
                val isLockedMode = screen.getTimeBar().getModel().isLocked()
                val timePanel = if (isLockedMode) landscapePanel else nonLandscapeTwoPanel
                // space on the right of the time panel
                val timePanelSpaceR = stageWidth - timePanel.getX()
                // r1 is the width kept free on the right for the time panel; it drops to 0 once
                // the panel is moved below the time panel.
                var r1 = timePanelSpaceR
                val forecastPanel = screen.getForecastController().getOrCreateView()
                val forecastPanelR = forecastPanel.getX() + forecastPanel.getWidth() // right
                // Positions are tried from top to bottom: first beside the forecast panel at the
                // current y, then beside the each-day panel at its y, then below the each-day
                // panel, and finally below the time panel, where the full width is free.
                if (stageWidth - (forecastPanelR + r1 + 2 * xPadding) < panel.getWidth()) {
                    // no room beside the forecast panel, move down step by step
                    val eachDayPanelR = eachDayPanel.getX() + eachDayPanel.getWidth()
                    y = eachDayPanel.getY()
                    if (stageWidth - (eachDayPanelR + r1 + 2 * xPadding) < panel.getWidth()) {
                        y = eachDayPanel.getY() + eachDayPanel.getHeight() + padding
                        if (stageWidth - (r1 + 2 * xPadding) < panel.getWidth()) {
                            // below the time panel the full width is free
                            y = timePanel.getY() + timePanel.getHeight() + padding
                            r1 = 0f
                        }
                    }
                }
                // The panel is centred in the free gap right of the forecast panel. For example,
                // with stageWidth 1000, scale 1, time panel x 800 (r1 = 200), forecast right edge
                // 300 and panel width 200, the gap is 1000 - 532 = 468, so x = 300 + 16 + 234 -
                // 100 = 450.
                x = forecastPanelR + xPadding + (stageWidth - (forecastPanelR + r1 + 2 * xPadding)) / 2 - panel.getWidth() / 2
                // Keeps an xPadding gap before the time panel, then clamps x to the left edge.
                if (x + panel.getWidth() > timePanel.getX() - xPadding) {
                    x = timePanel.getX() - xPadding - panel.getWidth()
                }
                if (x < 0) {
                    x = 0f
                }
                // In this mode the bottom panel starts at 200 * scale and stretches to two
                // xPadding short of the time panel.
                if (isBottomPanel) {
                    x = 200 * scale
                    panel.setWidth(timePanel.getX() - x - 2 * xPadding)
                }
            }
            // Coordinates are truncated to whole units.
            panel.setX(x.toInt().toFloat())
            panel.setY(y.toInt().toFloat())
            h += panel.getHeight() + padding
            // y restarts from top plus the accumulated height, so a y moved down for one panel
            // doesn't carry over to the next panel.
            y = top + h
        }

        root.setHeight(h)
    }

    fun refreshVisibility() {
        updateVisibility()
    }
}
