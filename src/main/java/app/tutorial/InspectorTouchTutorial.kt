/*
 * Teaches the user to tap the temperature indicator: start subscribes to weather changes, folder
 * taps and a ticking timer, then attach adds a finger sprite pointing at the indicator and a
 * centered hint label. updateVisibility shows the hint only while conditions allow and pauses the
 * timer otherwise, while layout, resize and stage-size events reposition it through
 * updateFingerPosition. A tap on the inspector folder calls complete, which persists the seen
 * flag, removes the listeners and views added, and fires dispatcher. start must run first, since
 * the lateinit fields are set there and in attach.
 */
package app.tutorial

import app.reporting.Analytics
import app.reporting.Crashlytics
import app.window.LandscapeWindow
import timer.RsTimer
import core.WeatherState
import app.math.Vector2
import geometry.Platform
import app.inspector.InspectorFolder
import landscape.ui.LandscapeIndicator
import app.localization.Localizer
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.lib.mp.pixi.Container
import label.TextLabel
import yo.core.options.UiSchemeController
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

class InspectorTouchTutorial(private val win: LandscapeWindow) {
    /**
     * Dispatched once teardown finishes, so owners can react to the tutorial's end.
     */
    public val dispatcher = EventQueue()
    private lateinit var fingerImage: Container
    private lateinit var descriptionLabel: TextLabel
    /**
     * Finger sprite scale from TutorialMetrics, multiplied by dpScale when applied.
     */
    private var scale = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: LandscapeIndicator
    private var started = false
    private lateinit var timer: RsTimer
    fun start() {
        // A second call is only reported to crash logging; it still re-subscribes and re-attaches.
        if (started) {
            Crashlytics.forwarder.recordException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        started = true
        Analytics.forwarder.logEvent("tut_inspector_touch_start", null)
        val glView = win.glView
        val hud = glView.hud
        indicator = hud.topBar.indicator
        win.gameView.model.weather.onChange.add(weatherChangeListener)
        inspectorFolder = hud.topBar.inspectorFolder
        inspectorFolder.onTap.add(inspectorFolderListener)
        timer = RsTimer(16)
        timer.onTick.add(timerListener)
        timer.start()
        attach()
    }

    private fun complete() {
        Analytics.forwarder.logEvent("tut_inspector_touch_done", null)
        // Persisting the seen flag is deferred onto the main queue, while teardown happens right
        // away.
        Platform.getMainQueue().post { markInspectorTouchSeen() }
        detach()
    }

    private fun markInspectorTouchSeen() {
        UiSchemeController.setInspectorTouchSeen(true)
    }

    private fun detach() {
        timer.stop()
        timer.onTick.remove(timerListener)
        inspectorFolder.setAlpha(1f)
        val weather = win.gameView.model.weather
        inspectorFolder.onTap.remove(inspectorFolderListener)
        weather.onChange.remove(weatherChangeListener)
        val glView = win.glView
        val hud = glView.hud
        val stage = glView.stage
        hud.onLayout.remove(layoutListener)
        indicator.onResize.remove(indicatorMoveListener)
        indicator.onChange.remove(indicatorListener)
        stage.onSizeChange.remove(stageLayoutListener)
        glView.overlays.errorPanel.onVisibilityChange.remove(visibilityListener)
        // Views are removed only while attached, since requireParent needs a parent.
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }

        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        // Notifies dispatcher listeners last, after all subscriptions and views are gone.
        dispatcher.dispatch()
    }

    private val weatherChangeListener = object : EventListener<WeatherState> {
        override fun onEvent(value: WeatherState) {
            updateVisibility()
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val indicatorMoveListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateFingerPosition()
        }
    }


    private val indicatorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val inspectorFolderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            complete()
        }
    }

    private fun updateFingerPosition() {
        // Skips work while hidden or when the indicator is off the display list; updateVisibility
        // repositions once the hint reappears.
        if (!fingerImage.isVisible()) return
        if (indicator.parent == null) return

        val glView = win.glView
        val stage = glView.stage
        val hud = glView.hud

        val density = stage.uiManager.dpScale
        indicator.updateLayout()
        var indicatorX = indicator.getX()
        // In right-to-left layouts the finger points at the indicator's right edge instead of its
        // left.
        if (Localizer.isRtl) {
            indicatorX = indicator.getX() + indicator.getWidth()
        }

        // Targets 2 dp below the indicator's bottom edge.
        val indicatorY = indicator.getY() + indicator.getHeight() + 2f * density

        val globalPos = Vector2(indicatorX, indicatorY)
        // Converts the point from the indicator's parent space to global, then into the finger's
        // parent space, since the two containers may differ.
        indicator.requireParent().localToGlobal(globalPos, globalPos)
        fingerImage.requireParent().globalToLocal(globalPos, globalPos)

        fingerImage.setX(globalPos.toArray()[0])
        fingerImage.setY(globalPos.toArray()[1])
        // Tilts the finger 45 degrees, mirrored for right-to-left layouts.
        val finalRotation = if (Localizer.isRtl) -PI.toFloat() / 4f else PI.toFloat() / 4f
        fingerImage.setRotation(finalRotation)

        descriptionLabel.validate()
        // Caps text width at 300 dp, or stage width minus 10 dp if narrower; e.g. density 2 and
        // stage width 500 give min(480, 600) = 480.
        val textWidth = min(stage.stageWidth - 10f * density, 300f * density)
        descriptionLabel.textField.setMaxWidth(textWidth)

        // Invalidate then validate so the label remeasures with the new max width before it is
        // centered.
        descriptionLabel.invalidate()
        descriptionLabel.validate()
        val textX = (stage.stageWidth / 2 - descriptionLabel.getWidth() / 2f).toInt()
        // Label top is header height plus 25 dp, truncated, plus 50 dp, truncated separately, so
        // 75 dp below the header height in all.
        val textY = (hud.header.getHeight() + 25 * density).toInt() + (50 * density).toInt()
        descriptionLabel.setX(textX.toFloat())
        descriptionLabel.setY(textY.toFloat())


    }

    private fun attach() {
        val glView = win.glView
        val hud = glView.hud
        val stage = glView.stage
        val stageModel = stage.uiManager
        val density = stageModel.dpScale
        scale = TutorialMetrics.fingerScale()
        val atlas = checkNotNull(win.uiAtlas)
        fingerImage = atlas.createSprite("finger")
        // Position and rotation set in updateFingerPosition act about this pivot.
        fingerImage.setPivotX(72f)
        fingerImage.setPivotY(0f)
        fingerImage.setScaleX(scale * density)
        fingerImage.setScaleY(scale * density)
        stage.addChild(fingerImage)
        descriptionLabel = TextLabel()
        descriptionLabel.setAlphaMaterial("alpha")
        descriptionLabel.setColorMaterial("color")
        descriptionLabel.setInteractive(false)
        descriptionLabel.setFontStyle(stageModel.fonts.defaultStyle)
        descriptionLabel.setTextColor(hud.textColor)
        hud.addChild(descriptionLabel)
        val description = Localizer.translate("Tap the temperature to reveal weather information")
        descriptionLabel.setText(description)

        stage.onSizeChange.add(stageLayoutListener)

        updateFingerPosition()
        hud.onLayout.add(layoutListener)

        indicator.onResize.add(indicatorMoveListener)
        indicator.onChange.add(indicatorListener)
        glView.overlays.errorPanel.onVisibilityChange.add(visibilityListener)

        // Applies the current conditions; nothing changes if the finger's visibility already
        // matches them.
        updateVisibility()
    }

    private val stageLayoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val visibilityListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        val weather = win.gameView.model.weather
        val glView = win.glView
        val hud = glView.hud
        val errorPanel = glView.overlays.errorPanel
        val inspectorFolder = hud.topBar.inspectorFolder
        // The hint shows only when the indicator is ready, the folder is closed, weather has
        // loaded and no error panel is visible.
        val isIndicatorVisible = indicator.isReady() && !inspectorFolder.isOpen() && weather.isLoaded() && !errorPanel.isVisible()

        // Returns early when unchanged, so repeated events don't re-toggle the timer or re-layout.
        if (fingerImage.isVisible() == isIndicatorVisible) return

        fingerImage.setVisible(isIndicatorVisible)
        descriptionLabel.setVisible(isIndicatorVisible)
        updateFingerPosition()
        // The alpha pulse runs only while the hint is visible.
        timer.setRunning(isIndicatorVisible)

        // restore full opacity while the hint is hidden
        if (!isIndicatorVisible) {
            this.inspectorFolder.setAlpha(1f)
        }
    }

    // pulses the inspector's alpha between 0.2 and 1 once per second
    private val timerListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val period = 1000L
            val scale = (Platform.currentTime() % period).toFloat() / period
            // scale is the position within the current second, 0 to 1; e.g. at 0 ms alpha is 1.0,
            // at 250 ms 0.6, at 500 ms 0.2.
            val alpha = 0.2f + abs(scale - 0.5f) * 0.8f * 2f
            inspectorFolder.setAlpha(alpha)
        }
    }
}
