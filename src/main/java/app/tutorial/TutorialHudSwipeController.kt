/*
 * Runs a tutorial that teaches the user to collapse the weather HUD by dragging it upwards (mode
 * 1) or to expand it by tapping the temperature (mode 2). start() creates a finger sprite, a
 * description label and a hidden close button on the host. It attaches listeners to the HUD, the
 * inspector folder, host layout and the stage ticker, then picks the starting mode from the HUD's
 * expanded state and hudState. Ticks animate the finger or pulse the folder's alpha, and HUD state
 * changes switch modes or finish the tutorial. cleanup detaches everything and dispatches
 * onFinished, and setHudState only affects the mode choice if called before start().
 */
package app.tutorial

import anim.Interpolator
import config.AppFlags
import app.hud.SwipeHudPanel
import landscape.ui.LandscapeIndicator as Indicator
import app.inspector.Inspector
import app.inspector.InspectorFolder
import app.reporting.Analytics
import app.reporting.Crashlytics as ErrorReporter
import app.timebar.TimeBar
import app.window.LandscapeWindow
import app.math.Vector2
import app.localization.Localizer
import geometry.Platform
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiUtils
import time.Ticker
import rs.lib.mp.gl.ui.RsButton as Button
import yo.core.options.TutorialOptions
import kotlin.math.abs
import kotlin.math.min

/**
 * Drives one run of the HUD swipe tutorial; a single start() and a later cleanup form its
 * lifecycle.
 */
class TutorialHudSwipeController(private val window: LandscapeWindow) {
    /**
     * True from start() until cleanup(); cleanup only detaches listeners and views while this is
     * set, so it never touches lateinit fields that start() did not fill.
     */
    private var started: Boolean = false
    /**
     * Set by cleanup(), which turns updateLayout into a no-op; start() resets it to false.
     */
    private var finished: Boolean = false

    // 1: the hud is expanded and should be dragged upwards, 2: the hud is collapsed and should be tapped
    private var mode = 0
    /**
     * Mode chosen in start(); with hudState it decides whether the next mode change ends the
     * tutorial instead of switching modes.
     */
    private var initialMode = 0
    /**
     * Value from setHudState: 0 lets start() arm the auto-close timer, and 1 forces mode 2 and
     * ends the run after a single expand.
     */
    private var hudState = 0
    private lateinit var descriptionLabel: Button
    private lateinit var closeButton: Button
    private lateinit var fingerImage: Container
    /**
     * Base sprite scale from DisplayScale, always multiplied by the UI manager scale before use.
     */
    private var fingerScale = 0f
    private lateinit var hud: SwipeHudPanel
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var inspector: Inspector
    private lateinit var indicator: Indicator
    private lateinit var timeBar: TimeBar
    private lateinit var ticker: Ticker
    private var onFinished = EventSignal<Any?>()

    /**
     * Time origin of the finger's 2000 ms cycle; resetting it restarts the animation from the hold
     * phase.
     */
    private var visibilityStartTime = 0L

    /**
     * Phase p runs 0 to 1 every 2000 ms: hold until 0.2, shrink from 1.3 to 1.0 until 0.4, then
     * move from fingerStartY to fingerEndY. At t = 500 ms, p = 0.25 and the scale is 1.3 - 0.05 *
     * 0.3 / 0.2 = 1.225.
     */
    private fun animateFinger() {
        val scale = window.getController().getStage().getUiManager().getScale()
        val now = Platform.getTime()
        val t = (now - this.visibilityStartTime).toFloat()
        if (this.fingerImage.isVisible()) {
            val p = abs(((t % 2000) / 2000))
            val x = fingerX
            var y: Number = 0f
            var alpha = 1f
            // Local factor that shadows the field; both are multiplied together with the UI scale
            // below.
            var fingerScale = 1.3f
            if (p < 0.2) {
                y = fingerStartY
            } else if (p < 0.4) {
                fingerScale = 1.3f - (p - 0.2f) * 0.3f / 0.2f
                y = fingerStartY
            } else {
                val dy = interpolator.getInterpolation((p - 0.4f) / 0.6f)
                y = fingerStartY + (fingerEndY - fingerStartY) * dy
                fingerScale = 1f
            }
            this.fingerImage.setX(x)
            this.fingerImage.setY(y.toFloat())
            this.fingerImage.setScaleX(this.fingerScale * fingerScale * scale)
            this.fingerImage.setScaleY(this.fingerScale * fingerScale * scale)
            // alpha stays 1 while the finger holds and presses, then ramps 0 to 1 over the move.
            if (p > 0.4 && p < 1f) {
                alpha = (p - 0.4f) / 0.6f
            }
            // Gives 0 at alpha 0 or 1 and -37.5 * scale at alpha 0.5, so the HUD is nudged up
            // mid-swipe and returns when the move ends.
            val h = ((abs(alpha - 0.5f) - 0.5f) * 75) * scale
            this.hud.swipeController.setOffset(h)
        }
    }

    /**
     * Per frame: counts autoCloseTimer down by the ticker delta (-1 means idle) and shows the
     * close button when it expires, but only in mode 1.
     */
    private val tickerListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val el = ticker.delta
            if (autoCloseTimer != -1L) {
                autoCloseTimer -= el
                if (autoCloseTimer < 0L) {
                    autoCloseTimer = -1L
                    if (mode == 1) {
                        closeButton.setVisible(true)
                    }
                }
            }
            if (mode == 1) {
                animateFinger()
                return
            }
            if (mode == 2 && fingerImage.isVisible()) {
                // Folder alpha oscillates over 1000 ms: at 0 ms it is 0.5 * 1.6 + 0.2 = 1.0, and
                // at 500 ms it is 0.2.
                val alpha = abs((Platform.getTime() % 1000L).toFloat() / 1000L - 0.5f) * 0.8f * 2.0f + 0.2f
                inspectorFolder.setAlpha(alpha)
            }
        }
    }

    private val interpolator = Interpolator()

    /**
     * Finger positions are in the finger's parent coordinates and are set by updateLayout in mode
     * 1.
     */
    private var fingerX = 0f
    private var fingerStartY = 0f
    private var fingerEndY = 0f

    /**
     * Attached to hud.onDrag: stops the inspector folder from auto-hiding and hides the finger
     * while the user drags.
     */
    private val hudExpandedListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            inspectorFolder.getAutoHide().setEnabled(false)
            updateFingerVisibility()
        }
    }

    /**
     * Milliseconds left before the close button appears, or -1 when no countdown runs.
     */
    private var autoCloseTimer = -1L

    private fun updateDescription() {
        val ds = if (this.mode == 1) Localizer.get("To hide weather information, drag it upwards")
         else Localizer.get("Tap the temperature to reveal weather information")
        this.descriptionLabel.setText(ds)
    }

    /**
     * The finger is visible only while the HUD is not being dragged. On a change, the animation
     * clock restarts, and hiding it in mode 2 restores the folder alpha so the pulse does not stop
     * at a dim value.
     */
    private fun updateFingerVisibility() {
        val visible = !this.hud.isDragging()
        if (visible != this.fingerImage.isVisible()) {
            this.visibilityStartTime = Platform.getTime()
            this.fingerImage.setVisible(visible)
            if (this.mode == 2 && !visible) {
                this.inspectorFolder.setAlpha(1f)
            }
        }
    }

    /**
     * Started in mode 1: collapse switches to mode 2, then expand finishes. Started in mode 2:
     * expand switches to mode 1, then collapse finishes, unless hudState is 1, in which case the
     * first expand finishes.
     */
    private val hudStateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerVisibility()
            if (mode == 1) {
                if (!hud.isExpanded()) {
                    if (initialMode == 2) {
                        trackSwipeDone()
                        return
                    }
                    mode = 2
                    // The mode 2 finger is static, so its scale is reset from the last animated
                    // frame.
                    val scale = window.getController().getStage().getUiManager().getScale()
                    fingerImage.setScaleX(fingerScale * scale)
                    fingerImage.setScaleY(fingerScale * scale)

                    updateDescription()
                }
            } else if (mode == 2) {
                if (hud.isExpanded()) {
                    // The option is written on the main thread as soon as the HUD is expanded,
                    // whichever mode change follows.
                    Platform.getMainThread().post {
                        TutorialOptions.setHudSwipeDownDone(true)
                    }
                    if (initialMode == 1 || hudState == 1) {
                        trackSwipeDone()
                        return
                    }
                    mode = 1
                    // The timer is armed only if the button is still hidden, so an already shown
                    // button stays.
                    if (!closeButton.isVisible()) {
                        autoCloseTimer = 2000L
                    }
                    updateFingerVisibility()
                    animateFinger()
                    updateDescription()
                }
            }
            // Repositions the finger and label for the mode that is now current.
            updateLayout()
        }
    }

    /**
     * On an open change of the folder during mode 2 of a run begun in mode 1, the label is
     * detached and stays detached; cleanup's parent check tolerates this.
     */
    private val inspectorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (mode == 2 && initialMode == 1) {
                descriptionLabel.parent?.removeChild(descriptionLabel)
            }
        }
    }

    private fun trackSwipeDone() {
        Analytics.logEvent("tut_hud_swipe_done", null)
        this.cleanup()
    }

    /**
     * finished is set first so that layout events during teardown do nothing. onFinished is
     * dispatched even when start() was never called.
     */
    private fun cleanup() {
        this.finished = true
        if (this.started) {
            this.started = false
            ticker.onTick.remove(this.tickerListener)
            this.hud.onDrag.remove(this.hudExpandedListener)
            this.hud.onStateChange.remove(this.hudStateListener)
            this.inspectorFolder.setAlpha(1f)
            this.inspectorFolder.onOpenChange.remove(this.inspectorListener)
            window.getController().getHost().getOnLayout().remove(this.layoutListener)
            this.fingerImage.parent?.removeChild(this.fingerImage)
            this.descriptionLabel.parent?.removeChild(this.descriptionLabel)
            this.closeButton.onAction.remove(this.closeButtonListener)
            this.closeButton.parent?.removeChild(this.closeButton)

        }
        this.onFinished.dispatch(null)

    }

    private val closeButtonListener = object : EventListener<Button> {
        override fun onEvent(value: Button) {
            // The finger animation may have left the HUD offset mid-nudge, so it is reset before
            // teardown.
            if (mode == 1) {
                hud.swipeController.setOffset(0f)
            }
            Platform.getMainThread().post {
                TutorialOptions.setHudSwipeClosed(true)
            }
            cleanup()
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private fun updateLayout() {
        if (this.finished) {
            return
        }
        val container = window.getController()
        val host = container.getHost()
        val stage = container.getStage()
        val scale = stage.getUiManager().getScale()
        val isPortrait = stage.getWidth() < stage.getHeight()
        if (this.mode == 1) {
            // The target is the centre of the inspector when the folder is open, else the time bar
            // if visible, else the indicator. It is converted to global coordinates and then into
            // the finger parent's space.
            val fingerTarget = Vector2()
            if (this.inspectorFolder.isOpen()) {
                fingerTarget.getValues()[0] = this.inspector.getX() + this.inspector.getWidth() / 2

                fingerTarget.getValues()[1] = this.inspector.getY() + this.inspector.getHeight() / 2
                this.inspector.requireParent().localToGlobal(fingerTarget, fingerTarget)
            } else if (this.timeBar.isVisible()) {
                fingerTarget.getValues()[0] = this.timeBar.getX() + this.timeBar.getWidth() / 2
                fingerTarget.getValues()[1] = this.timeBar.getY() + this.timeBar.getHeight() / 2
                this.timeBar.requireParent().localToGlobal(fingerTarget, fingerTarget)
            } else {
                fingerTarget.getValues()[0] = this.indicator.getX() + this.indicator.getWidth() / 2
                fingerTarget.getValues()[1] = this.indicator.getY() + this.indicator.getHeight() / 2
                this.indicator.requireParent().localToGlobal(fingerTarget, fingerTarget)
            }
            this.fingerImage.requireParent().globalToLocal(fingerTarget, fingerTarget)
            // The cycle restarts only when x actually moves, so repeated layouts at the same x do
            // not stall the animation.
            if (this.fingerX != fingerTarget.getValues()[0]) {
                this.fingerX = fingerTarget.getValues()[0]
                this.visibilityStartTime = Platform.getTime()
            }
            this.fingerStartY = fingerTarget.getValues()[1]
            // A negative end Y of two finger heights makes the finger travel above its parent's
            // origin.
            this.fingerEndY = -PixiUtils.getBoundsHeight(this.fingerImage) * 2
            this.animateFinger()
        } else if (this.mode == 2) {
            // The indicator is laid out first so its size is current, and the finger sits 2 *
            // scale below its bottom centre.
            this.indicator.layout()
            val x = this.indicator.getX() + this.indicator.getWidth() / 2f
            val y = this.indicator.getY() + this.indicator.getHeight() + 2 * scale
            val fingerTarget = Vector2(x, y)
            this.indicator.requireParent().localToGlobal(fingerTarget, fingerTarget)
            this.fingerImage.requireParent().globalToLocal(fingerTarget, fingerTarget)
            this.fingerImage.setX(fingerTarget.getValues()[0])
            this.fingerImage.setY(fingerTarget.getValues()[1])
        }
        this.descriptionLabel.validate()
        // Wrap width is min(stage width - 10 * scale, 300 * scale). At scale 1, a 320 px stage
        // gives 300 and a 280 px stage gives 270. Invalidating and validating again makes getWidth
        // reflect the new wrap before centring.
        checkNotNull(this.descriptionLabel.getTextLayout()).setMaxWidth(min(stage.getWidth() - 10f * scale, 300f * scale))
        this.descriptionLabel.invalidate()
        this.descriptionLabel.validate()
        val descriptionX = (stage.getWidth() / 2 - this.descriptionLabel.getWidth() / 2).toInt()
        // The label sits below the HUD plus its current swipe offset, so it follows the nudge; on
        // a landscape tablet it goes 25 * scale below the bottom time bar instead.
        var descriptionY = (this.hud.swipeController.getOffset() + host.getHud().getHeight()).toInt()
        if (AppFlags.isTablet() && !isPortrait) {
            val tabletTimeBar = host.getBottomPanel().getTimeBar()
            descriptionY = (tabletTimeBar.getY() + tabletTimeBar.getHeight() + 25 * scale).toInt()
        }
        val tabSpace = if (this.mode == 1) 25f else 50f
        descriptionY += (tabSpace * scale).toInt()
        this.descriptionLabel.setX(descriptionX.toFloat())
        this.descriptionLabel.setY(descriptionY.toFloat())
        this.closeButton.validate()
        // The close button is centred on the label's top-right corner.
        this.closeButton.setX(descriptionX + this.descriptionLabel.getWidth() - this.closeButton.getWidth() / 2)
        this.closeButton.setY(descriptionY - this.closeButton.getHeight() / 2f)
    }

    fun start() {
        // A second start() is reported but not prevented.
        if (this.started) {
            ErrorReporter.reportError(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        }
        this.started = true
        Analytics.logEvent("tut_hud_swipe_start", null)
        val container = window.getController()
        val host = container.getHost()
        val uiManager = container.getStage().getUiManager()
        val scale = uiManager.getScale()
        this.finished = false
        this.hud = host.getHud()
        this.hud.onDrag.add(this.hudExpandedListener)
        this.hud.onStateChange.add(this.hudStateListener)
        val topPanel = host.getTopPanel()
        this.indicator = topPanel.getIndicator()
        this.inspector = topPanel.getInspector()
        this.inspectorFolder = checkNotNull(topPanel.getInspectorFolder())
        this.inspectorFolder.onOpenChange.add(this.inspectorListener)
        this.timeBar = host.getBottomPanel().getTimeBar()
        this.fingerScale = DisplayScale.getScale()
        val atlas = checkNotNull(this.window.atlas)
        this.fingerImage = atlas.createSprite("finger")
        this.fingerImage.setPivotX(72.0f)
        this.fingerImage.setPivotY(0.0f)
        this.fingerImage.setScaleX(this.fingerScale * scale)
        this.fingerImage.setScaleY(this.fingerScale * scale)
        host.addChild(this.fingerImage)
        this.descriptionLabel = Button()
        this.descriptionLabel.setBackgroundEffect("alpha")
        this.descriptionLabel.setTextEffect("color")
        this.descriptionLabel.setInteractive(false)
        this.descriptionLabel.setTextColor(uiManager.getTheme().getTextColor())
        this.descriptionLabel.setFontStyle(host.getFontStyle())
        host.addChild(this.descriptionLabel)
        this.closeButton = Button()
        this.closeButton.setName("close-button")
        this.closeButton.initDefaultSkin()
        this.closeButton.minWidth = 50 * scale
        this.closeButton.minHeight = 50 * scale
        host.addChild(this.closeButton)
        this.closeButton.setVisible(false)
        this.closeButton.onAction.add(this.closeButtonListener)
        // The auto-close countdown starts at once only with hudState 0 and an expanded HUD.
        if (this.hudState == 0) {
            if (this.hud.isExpanded()) {
                this.autoCloseTimer = 2000L
            }
        }
        host.getOnLayout().add(this.layoutListener)
        this.mode = 1
        // A collapsed HUD or hudState 1 selects mode 2; an expanded HUD with hudState 1 is
        // reported but still gets mode 2.
        if (!this.hud.isExpanded() || this.hudState == 1) {
            if (this.hud.isExpanded()) {
                ErrorReporter.reportError(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            }
            this.mode = 2
        }
        this.initialMode = this.mode
        this.updateDescription()
        this.visibilityStartTime = Platform.getTime()
        // The ticker comes from the renderer's stage; tickerListener reads its delta on each tick.
        this.ticker = host.getRenderer().stage.ticker
        this.ticker.onTick.add(this.tickerListener)
        this.updateFingerVisibility()
        this.updateLayout()
    }

    fun stop() {
        // Does nothing once the tutorial has finished, so onFinished is not dispatched again.
        if (this.finished) {
            return
        }
        this.cleanup()
    }

    fun getOnFinished(): EventSignal<Any?> {
        return onFinished
    }

    /**
     * Read by start() and by hudStateListener; it has to be set before start() to change the
     * starting mode.
     */
    fun setHudState(state: Int) {
        if (this.hudState == state) {
            return
        }
        this.hudState = state
    }

    companion object
}
