/*
 * A round HUD button that opens the radar screen. It shows a radar icon when the selected location
 * supports radar and a map icon otherwise, and it hides unless mode and remote-config checks allow
 * it. Location and remote-config listeners are added and removed on the model thread as the button
 * enters and leaves the stage. Each event recomputes on the model thread, which is asserted, and
 * posts the result to threadController. There applyIcon and applyVisibility skip work once the
 * button is disposed.
 */
package app.hud

import app.config.AppComponents
import app.location.LocationInfoCache as LocationStore
import app.location.LocationUtils
import app.reporting.Analytics
import app.ui.AppUi
import app.view.HostView
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.Texture
import rs.lib.mp.gl.ui.RsButton
import yo.core.options.UiSchemeController as FeatureOptions
import yo.lib.mp.model.YoModel

class RadarButton(private val hostView: HostView) : RsButton() {
    private val mapIcon: Texture
    private val radarIcon: Texture
    /**
     * Written on the model thread by refreshRadarVisibility and read on the button's thread by
     * applyVisibility.
     */
    private var radarEnabled = false
    private val remoteConfigCallback: () -> Unit
    private val locationListener: EventListener<DeltaEvent>

    init {
        mapIcon = AppUi.instance.iconAtlas.getTexture("ic_map_white_24dp")
        radarIcon = AppUi.instance.iconAtlas.getTexture("ic_radar_white_24dp")
        setInteractive(true)
        setRound(true)
        setTheme(hostView.screen.theme())
        setIcon(mapIcon)
        remoteConfigCallback = ::onRemoteConfigChanged
        locationListener = object : EventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                updateIcon()
            }
        }
    }

    private var buttonName = "round-button"

    private fun onRadarClicked() {
        Analytics.logEvent("radar_button_action", null)
        FeatureOptions.markUsed("radarButton")
        hostView.navigator.openRadar()
    }

    private fun registerListeners() {
        if (isDisposed) {
            return
        }
        val model = YoModel
        model.locationManager.onChange.addListener(locationListener)
        model.remoteConfig.onChange.addCallback(remoteConfigCallback)
        // An initial sync of both icon and visibility, so the button is right before any change
        // event.
        updateIcon()
        refreshRadarVisibility()
    }

    private fun updateIcon() {
        Platform.modelThread.assertThread()
        val locationManager = YoModel.locationManager
        var location =
            locationManager.resolveId(locationManager.selectedId)
        // Throws if the selected id cannot be resolved to a location.
        checkNotNull(location)
        val info = LocationStore.findById(location)
        // A location missing from the store gives false and the map icon. Otherwise either the
        // location's own radar flag or a radar country gives the radar icon.
        val isLand = if (info != null) info.isRadarSupported || LocationUtils.isInRadarCountry(info.getCountryId()) else false
        threadController.post {
            applyIcon(isLand)
        }
    }

    private fun applyIcon(isLand: Boolean) {
        if (isDisposed) return
        setIcon(if (isLand) radarIcon else mapIcon)
    }

    private fun refreshRadarVisibility() {
        Platform.modelThread.assertThread()
        // Every condition must hold: mode is neither 3 nor 2, radar is available, and both
        // remote-config booleans are true. For example, mode 1 with "show_radar_button" false
        // still hides the button.
        radarEnabled = hostView.mode != 3 &&
            hostView.mode != 2 &&
            AppComponents.isRadarAvailable() &&
            YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")
        radarEnabled =
            radarEnabled && YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post {
            applyVisibility()
        }
    }

    private fun applyVisibility() {
        if (isDisposed) return
        setVisible(radarEnabled)
    }

    private fun onRemoteConfigChanged() {
        // Both the icon and the visibility refresh on config change.
        updateIcon()
        refreshRadarVisibility()
    }

    private fun unregisterListeners() {
        YoModel.locationManager.onChange.removeListener(locationListener)
        YoModel.remoteConfig.onChange.unsubscribe(remoteConfigCallback)
    }

    /**
     * Click handling, with analytics, usage marking and navigation, runs on the model thread.
     */
    override fun doClick() {
        Platform.modelThread.post {
            onRadarClicked()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.modelThread.post {
            registerListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.modelThread.post {
            unregisterListeners()
        }
    }


    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        buttonName = value
    }


}
