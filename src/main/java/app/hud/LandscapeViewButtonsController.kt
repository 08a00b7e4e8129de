/*
 * Owns a sprite holding "Restore view" and "Save" buttons and slides it between two x positions as
 * the landscape touch state changes. updateVisibility is the central step: it recomputes
 * buttonsActive from the touch controller, the button states and the screen's pending count, then
 * subscribes to or unsubscribes from nest events and starts the slide. Restore chooses a target
 * transform based on landscapeNest.transformMode and animates to it, while Save applies the
 * current transform. bindListeners removes every subscription made here and cancels the tween.
 */
package app.hud

import animation.Animate
import animator.Tween
import animator.UiSchemeController
import app.landscape.download.Landscape
import app.landscape.download.LandscapeNest
import app.landscape.download.LandscapeTouchController
import dpi.Platform
import app.localization.Localizer
import layout.Margins
import rs.core.event.Event
import rs.core.log
import rs.core.thread.ThreadController
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.Sprite
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class LandscapeViewButtonsController(
    private val screen: LandscapeHud
) {
    val rootSprite: Sprite
    private val restoreButton: RsButton
    private val saveButton: RsButton
    /**
     * Changes only in updateVisibility, which uses it to skip work when the computed value is
     * unchanged.
     */
    var buttonsActive = false
        private set
    /**
     * Target x positions for the shown and hidden sprite; both are 0 until setEnabledPan or
     * setDisabledPan changes them.
     */
    private var enabledPan = 0
    private var disabledPan = 0
    private var animation: Tween? = null
    private var skipAnimation = false
    /**
     * NaN never equals any value, so the first animateTo call always proceeds.
     */
    private var currentX = Float.NaN
    /**
     * Kept in one field so the same lambda instance can be both added to and removed from the
     * invalidator.
     */
    private val actionOnChange: () -> Unit = { model.cancelPending() }
    private val animationListener: UiSchemeController.Listener = object : UiSchemeController.Listener {
        override fun onAnimationStart(animation: UiSchemeController) {
            rootSprite.visible = true
        }

        override fun onAnimationRepeat(animation: UiSchemeController) {
            // No-op.
        }

        override fun onAnimationEnd(animation: UiSchemeController) {
            // Visibility is restored on start so a slide-out can be seen, then the sprite is
            // hidden at the end if the buttons are now inactive.
            rootSprite.visible = buttonsActive
        }

        override fun onAnimationCancel(animation: UiSchemeController) {
            // No-op.
        }
    }

    val landscape: Landscape
        get() = landscapeNest.landscape

    val landscapeNest: LandscapeNest
        get() = screen.landscapeNest

    /**
     * init reads this, so the nest must already have a stage when the controller is constructed.
     */
    private val stage: Stage
        get() = landscapeNest.requireStage()

    private val threadController: ThreadController
        get() = landscapeNest.threadController

    private val model: LandscapeTouchController
        get() = landscapeNest.nestHelper

    init {
        val stageMetrics = stage.uiManager
        val metricToPixels = stageMetrics.density
        val scheme = stageMetrics.theme

        Localizer.changeEvent.add(::onLocaleChange)
        model.onTransformChanged.add(::onPanStateChange)

        // A 4-unit margin, e.g. 8 pixels at density 2.
        val margins = Margins().also { it.all = 4F * metricToPixels }
        rootSprite = Sprite(margins)

        restoreButton = RsButton().apply {
            touchable = true
            build()
            textField.color = scheme.textColor
            font = screen.fontStyle
            padding = 0f
            width = 2F * metricToPixels
            iconTexture = Platform.instance.assets.getTexture("undo")
            onClick.add(::onRestoreAction)
            onStateChange.add(::onButtonStateChange)
            textField.text = Localizer.getOrNull("Restore view")
        }
        rootSprite.addChild(restoreButton)

        saveButton = RsButton().apply {
            touchable = true
            name = "action-button"
            build()
            textField.color = scheme.textColor
            font = screen.fontStyle
            padding = 0f
            width = 2F * metricToPixels
            onClick.add(::onSaveAction)
            onStateChange.add(::onButtonStateChange)
            textField.text = Localizer.getOrNull("Save")
        }
        rootSprite.addChild(saveButton)

        updateVisibility()
    }

    private fun onRestoreAction(button: RsButton) {
        val depth = landscape.requireStage().orientation
        // Used as is for transform modes other than "manifest" and "none".
        var transform: LandscapeTransform? = landscape.landscapeView.defaultTransform
        if (landscapeNest.transformMode == "manifest") {
            transform = LandscapeTransform()
            // Fits the content inside the nest: for an 800x600 nest and 1600x900 content, w is 0.5
            // and h is about 0.667, so the scale is 0.5 and the pan is zeroed.
            val h = landscapeNest.height / landscape.landscapeView.contentHeight
            val w = landscapeNest.width / landscape.landscapeView.contentWidth
            transform.scale = min(w, h)
            transform.pan.values[0] = 0F
            transform.pan.values[1] = 0F
        } else if (landscapeNest.transformMode == "none") {
            // The per-orientation transform from the landscape info, or the default when the info
            // has none.
            val info = landscape.info.getOrientationInfo(depth).transform
            transform = info ?: landscape.landscapeView.defaultTransform
        }
        if (transform != null) {
            // After the animation, the "info" and "manifest" modes re-apply their transform to the
            // nest; other modes get no follow-up.
            landscape.landscapeView.animateTo(transform) {
                if (landscapeNest.transformMode == "info") landscapeNest.applyInfoTransform(depth, null)
                if (landscapeNest.transformMode == "manifest") landscapeNest.applyManifestTransform(depth, transform)
            }
        }
        // Runs at once, without waiting for the animation to finish.
        model.cancelPending()
    }

    private fun onSaveAction(button: RsButton) {
        log("save")
        landscapeNest.applyCurrentTransform()
        model.cancelPending()
    }

    private fun animateTo(x: Float) {
        if (currentX == x) return
        currentX = x
        val player = animation
        if (player == null) {
            // The first call only creates the tween and places the sprite directly at x, with no
            // animation.
            val animation = Animate.create(rootSprite)
            this.animation = animation
            animation.setDuration(500L)
            rootSprite.x = x
            animation.addListener(animationListener)
        } else {
            // Later calls retarget the tween and restart it if it is mid-play, so it runs toward
            // the newest x.
            player.setTarget(x)
            if (player.playing) {
                player.restart()
            }
            player.play()
        }
    }

    fun markVisible() {
        // If buttonsActive does not change, updateVisibility returns before clearing this flag, so
        // the next real change still happens without animation.
        skipAnimation = true
        updateVisibility()
    }

    private fun updateVisibility() {
        // Active while the touch controller is active or zooming, or either button has state 2,
        // and only when the screen has no pending count.
        val newButtonsActive = (model.isActive || model.isInZoom || restoreButton.state == 2 || saveButton.state == 2) && screen.pendingCount == 0
        if (buttonsActive == newButtonsActive) return
        buttonsActive = newButtonsActive
        screen.invalidateLayout()

        val landscapeNest = screen.landscapeHost.landscapeNest
        if (newButtonsActive) {
            // While the buttons are active, a landscape switch or an invalidation cancels the
            // pending change.
            landscapeNest.changeDispatcher.add(::onLandscapeSwitch)
            landscapeNest.invalidator.add(actionOnChange)
        } else {
            landscapeNest.changeDispatcher.remove(::onLandscapeSwitch)
            landscapeNest.invalidator.remove(actionOnChange)
        }
        // Save is hidden in "manifest" mode.
        saveButton.visible = landscapeNest.transformMode != "manifest"

        if (skipAnimation) {
            skipAnimation = false
            rootSprite.visible = newButtonsActive
            return
        }

        if (newButtonsActive) {
            // Showing animates only when the sprite has a parent; otherwise currentX keeps its old
            // target.
            if (rootSprite.parent != null) {
                animateTo(enabledPan.toFloat())
            }
        } else {
            animateTo(disabledPan.toFloat())
        }
    }

    private fun onButtonStateChange(button: RsButton) {
        // Only state 1 triggers a recompute.
        if (button.state == 1) {
            updateVisibility()
        }
    }

    fun setDisabledPan(disabledPan: Int) {
        if (this.disabledPan == disabledPan) return
        this.disabledPan = disabledPan
        // The sprite moves only if it currently sits on the hidden side.
        if (!buttonsActive) {
            animateTo(disabledPan.toFloat())
        }
    }

    fun setEnabledPan(enabledPan: Int) {
        if (this.enabledPan == enabledPan) return
        this.enabledPan = enabledPan
        if (buttonsActive) {
            animateTo(enabledPan.toFloat())
        }
    }

    private fun onLandscapeSwitch(event: Event) {
        model.cancelPending()
    }

    fun bindListeners() {
        restoreButton.onClick.remove(::onRestoreAction)
        restoreButton.onStateChange.remove(::onButtonStateChange)
        saveButton.onClick.remove(::onSaveAction)
        saveButton.onStateChange.remove(::onButtonStateChange)
        Localizer.changeEvent.remove(::onLocaleChange)
        model.onTransformChanged.remove(::onPanStateChange)
        // These two subscriptions exist only while the buttons are active, so they are removed
        // only if present.
        if (landscapeNest.changeDispatcher.has(::onLandscapeSwitch)) landscapeNest.changeDispatcher.remove(::onLandscapeSwitch)
        if (landscapeNest.invalidator.has(actionOnChange)) landscapeNest.invalidator.remove(actionOnChange)
        animation?.cancel()
    }

    private fun onLocaleChange() {
        // Posted rather than run inline, so the labels are updated on the thread controller.
        threadController.post(::refreshOnLocale)
    }

    private fun refreshOnLocale() {
        restoreButton.textField.text = Localizer.getOrNull("Restore view")
        // Laid out again so the button's size fits the new label.
        restoreButton.layout()
        saveButton.textField.text = Localizer.getOrNull("Save")
        saveButton.layout()
    }

    private fun onPanStateChange(event: Any?) {
        updateVisibility()
    }

    companion object
}
