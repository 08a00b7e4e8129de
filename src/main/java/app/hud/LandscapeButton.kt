/*
 * Round HUD button that opens the landscape list, with an icon whose color is switched between two
 * values by a highlight state. The highlight is recomputed when the button is staged, when options
 * change, and when blinking starts or stops. Option listening is registered on the model thread
 * while the button is staged, and visual updates run on the button's own thread.
 */
package app.hud

import app.tutorial.GuideController
import app.reporting.Analytics
import dpi.AppContext
import geometry.DebugFlags
import geometry.Platform
import rs.core.event.EventListener
import view.AppView
import app.time.TimeUtils
import rs.lib.mp.gl.ui.AlphaSkin
import widgets.TestButton
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoModel

class LandscapeButton(val view: AppView) : TestButton() {
    private var highlighted = false
    private var forcedVisible = false
    private var sizeEnlarged = false
    /**
     * May be assigned once; a second non-null value throws, while null can always be assigned.
     */
    var guideController: GuideController? = null
        set(value) {
            if (value != null && field != null) {
                throw IllegalStateException("guideController is already set")
            }
            field = value
        }
    var onClick: () -> Unit =
        { onPressAction() }

    /**
     * Takes the value of onClick at construction, so assigning onClick later does not change what
     * a press does; assign onPress instead.
     */
    var onPress: () -> Unit = onClick

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Posted to the button's thread and skipped once disposed, since option changes can
            // arrive after removal.
            threadController.post {
                if (!isDisposed) {
                    updateVisibility()
                }
            }
        }
    }

    init {
        name = "landscapeButton"
        interactive = true
        setRound(true)
        setAlphaSkinEnabled(true)
        setIcon(AppContext.get().iconFactory().create("landscape"))
        setTheme(view.hud().theme())
    }

    override var skinName: String = "round-button"

    private fun onPressAction() {
        Platform.modelThread().post {
            requestLandscape()
        }
    }

    private fun requestLandscape() {
        view.navigation().openLandscapes()
    }

    private fun subscribeOptions() {
        if (isDisposed) return
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun setHighlight(value: Boolean) {
        // Repaints only when the state actually changes.
        if (highlighted == value) return
        highlighted = value
        applyColor()
    }

    private fun updateVisibility() {
        val now = TimeUtils.now()
        // older than 30 days (in milliseconds) or unknown
        val isOld = UiSchemeController.installTime().let { installDate ->
            TimeUtils.isUndefined(installDate) || now > installDate + 2592000000L
        }
        // Never highlighted in screenshot or test mode. Otherwise it is highlighted if blinking,
        // if installed over 30 days ago or at an unknown time, or if the button has not been seen
        // yet. Example: installed 10 days ago, already seen and not blinking gives false.
        setHighlight(!DebugFlags.isScreenshotMode && !DebugFlags.isTestMode && ((forcedVisible) || (isOld) || (!UiSchemeController.isLandscapeButtonSeen())))
    }

    private fun applyColor() {
        val m = iconImage() ?: error("Required value was null.")
        // Highlight sets color 0x0 and clears any color transform; otherwise color 0xffffff is set
        // and the transform is left as it is.
        if (highlighted) {
            m.color = 0x0
            m.colorTransform = null
        } else {
            m.color = 0xffffff
        }
    }

    override fun doClick() {
        Analytics.trackEvent("landscape_button_action", null)
        onPress()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val m = checkNotNull(iconImage())
        m.color = 0xffffff
        updateVisibility()

        // enlarge the button by 20%
        if (!sizeEnlarged) {
            setMinWidth(minWidth() * 1.2f)
            // Applied only on the first stage add, so re-adding keeps the size at 1.2.
            setMinHeight(minHeight() * 1.2f)
            sizeEnlarged = true
        }

        Platform.modelThread().post { subscribeOptions() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.modelThread().post { unsubscribeOptions() }
        guideController?.dispose()
        YoModel.options.onChange.remove(optionsListener)
    }

    fun startBlink() {
        (skin() as AlphaSkin).startAnimation()
        // Blinking forces the highlight on until stopBlink clears the flag.
        forcedVisible = true
        updateVisibility()
    }

    fun stopBlink() {
        (skin() as AlphaSkin).stopAnimation()
        forcedVisible = false
        updateVisibility()
    }
}
