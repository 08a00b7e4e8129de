/*
 * A toggle button that shows or hides the landscape actions panel, keeping its selected state in
 * step with the stored UiOptions flag. Its own visibility depends on the current landscape's
 * manifest having actions and on the screen and host modes, and it is rechecked on each landscape
 * switch. An options listener is added and removed on the model thread. Each options change reads
 * the flag there and posts it to threadController to set isSelected.
 */
package app.hud

import app.landscape.download.Landscape
import app.reporting.Analytics
import app.ui.AppUi
import app.view.HostView
import geometry.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

class LandscapeActionsButton(private val hostView: HostView) : RsButton() {
    private val landscapeSwitchListener: EventListener<Any?>

    init {
        setInteractive(true)
        setRound(true)
        setToggleable(true)
        setTheme(screen.theme)
        setIcon(AppUi.instance.iconAtlas.getTexture("smile"))
        landscapeSwitchListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                syncActionsVisibility()
            }
        }
    }

    private var buttonName = "round-button"

    /**
     * Resolved through hostView on every access, as is landscape below.
     */
    val screen: LandscapeHud
        get() = hostView.screen

    val landscape: Landscape
        get() = screen.landscapeView.landscape

    private fun onLandscapeSwitch(e: Event) {
        updateVisibility()
    }

    private fun saveActionsVisibility() {
        UiOptions.areLandscapeActionsVisible = isSelected
    }

    private fun registerOptionsListener() {
        // Syncs the selected state once before listening, so it matches the stored option from the
        // start.
        syncActionsVisibility()
        YoModel.options.onChange.addListener(landscapeSwitchListener)
    }

    private fun unregisterOptionsListener() {
        YoModel.options.onChange.removeListener(landscapeSwitchListener)
    }

    /**
     * The option is read on the model thread; only the result crosses to the button's thread.
     */
    private fun syncActionsVisibility() {
        val isVisible = UiOptions.areLandscapeActionsVisible
        threadController.post {
            applyActionsVisibility(isVisible)
        }
    }

    private fun applyActionsVisibility(isVisible: Boolean) {
        isSelected = isVisible
    }

    private fun updateVisibility() {
        val info = landscape.info
        val actions = info?.manifest?.actions
        // Shown only when the landscape manifest lists actions and both mode checks pass. A null
        // info or manifest counts as no actions.
        setVisible(actions != null && screen.overlayMode == 0 && hostView.mode != 2)
    }

    /**
     * The panel's visibility follows isSelected at click time. The same value is written to
     * UiOptions on the model thread, keeping the stored option in line with the panel.
     */
    override fun doClick() {
        Analytics.logEvent("landscape_actions_button_action", null)
        var actionsVisible = isSelected
        val panel = screen.actionsPanel
        panel.setVisible(actionsVisible)
        Platform.modelThread.post {
            UiOptions.areLandscapeActionsVisible = actionsVisible
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeView.onSwitch.add(::onLandscapeSwitch)
        Platform.modelThread.post {
            registerOptionsListener()
        }
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeView.onSwitch.remove(::onLandscapeSwitch)
        Platform.modelThread.post {
            unregisterOptionsListener()
        }
    }

    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        buttonName = value
    }


    companion object {
    }
}
