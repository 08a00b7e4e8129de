/*
 * Wraps a two-state SwipeController that slides this container vertically and turns that movement
 * into HUD visibility changes. The controller's offset changes move the panel and report a 0 to 1
 * progress to the screen. Its snap event tells the screen which way the HUD will settle. Its
 * completion event records the final state, updates the stored HUD option in a task posted to the
 * main thread, and fires onHudToggled. Listeners are added in init and removed in doDispose, and
 * setAttached binds or unbinds the controller to this container.
 */
package app.hud

import geometry.Platform
import widget.UiContainer as GestureContainer
import gesture.SwipeController
import gesture.SwipeEvent
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.core.event.EventListener
import rs.core.event.EventSignal
import yo.core.options.UiSchemeController
import yo.lib.mp.model.options.UiOptions

/**
 * Panel that handles swipe gestures to show or hide the HUD.
 */
class SwipeHudPanel(
    private val screen: LandscapeHud,
) : GestureContainer() {

    lateinit var swipeController: SwipeController
        private set
    private var snapping: Boolean = false
    private var animating: Boolean = false
    private var progress: Float = 0f
    private var attached: Boolean = false

    val onPositionChanged = EventSignal<Any?>()
    val onHudToggled = EventSignal<Any?>()

    private val snapListener = EventListener<SwipeEvent> { e ->
        snapping = true
        // Uses the panel's current y, which is the last value written by applyOffset, not a value
        // carried by the event.
        val progress = calcProgress(y)
        val hudVisibleToSnap = e.isInverted()
        // With an inverted snap the HUD opens when the controller is not at state 0; otherwise it
        // opens when it is at state 0.
        val openHud = if (hudVisibleToSnap) !isAtTop() else isAtTop()
        screen.onSwipeSnap(progress, openHud)
        onPositionChanged.dispatch(null)
    }

    private val progressListener = EventListener<Any> {
        applyOffset(swipeController.getOffset())
    }

    private val hudListener = EventListener<Any> {
        screen.onSwipeComplete(progress)
        // State 0 counts as the HUD shown, the same test that isAtTop uses.
        val isVisible = swipeController.getState() == 0
        swipeController.expanded = isVisible
        // The option update runs later, so applyHudVisibility rechecks disposal before it touches
        // anything.
        Platform.getMainThread().post {
            applyHudVisibility(isVisible)
        }
        // snapping stays true from the snap event until completion, and isSnapping reports that
        // window.
        snapping = false
        onHudToggled.dispatch(null)
    }

    init {
        isInteractive = true
        val controller = SwipeController()
        swipeController = controller
        controller.setDirection(1)
        controller.getOnSnap().add(snapListener)
        controller.onOffsetChange.add(progressListener)
        controller.getOnComplete().add(hudListener)
        controller.dragMode = 1
        // The two states span offsets from 0 to 400, and setMaxOffset can change the upper limit
        // later.
        controller.setStateCount(2)
        controller.setMaxOffset(400f)
        controller.setMinOffset(0f)
        controller.setInitialOffset(0f)
        controller.setAnimationDuration(200)
        controller.setOvershoot(false)
    }

    private fun calcProgress(y: Float): Float {
        // With a max of 400, a y of 0 gives 1, a y of -200 gives 0.5, and a y of -400 or below
        // gives 0. A positive y is clamped to 1.
        return 1 - min(1f, max(0f, -y / swipeController.getMaxOffset()))
    }

    private fun applyOffset(offset: Float) {
        // Moves that arrive before the panel is on a stage neither reposition it nor report
        // progress.
        if (stage == null) return
        this.y = floor(offset)
        progress = calcProgress(offset)
        screen.onSwipeProgress(progress)
    }

    override fun doDispose() {
        swipeController.getOnSnap().remove(snapListener)
        swipeController.onOffsetChange.remove(progressListener)
        swipeController.getOnComplete().remove(hudListener)
        setAttached(false)
        super.doDispose()
    }

    fun getMaxOffset(): Float = swipeController.getMaxOffset()

    fun isAtTop(): Boolean = swipeController.getState() == 0

    fun isSnapping(): Boolean = snapping

    override fun hitTest(x: Float, y: Float): Boolean {
        // Hits at or below the max offset are rejected, even inside the container's bounds.
        return super.hitTest(x, y) && y < getMaxOffset()
    }

    fun resetSwipe() {
        swipeController.animateToState(0)
    }

    fun setSwipeEnabled(value: Boolean) {
        // Disabling puts the controller in state 1 and enabling puts it in state 0, which is the
        // shown state.
        swipeController.setState(if (!value) 1 else 0)
        swipeController.expanded = value
    }

    fun animateVisibility(visible: Boolean) {
        val st = requireStage()
        val scale = st.getUiManager().getDpiScale()
        // While an animation is running, a second call is ignored, even one that asks for the
        // opposite visibility.
        if (animating) return
        animating = true

        // This one-shot handler clears the guard and applies the final visibility. hudListener
        // also runs on the same completion.
        swipeController.getOnComplete().addOnce {
            animating = false
            isVisible = visible
        }

        if (visible) {
            isVisible = true
            swipeController.animateToState(swipeController.getState())
        } else {
            // The hide target scales with DPI. With a scale of 2 it is -680, which calcProgress
            // clamps to a progress of 0.
            swipeController.animateToOffset(-340f * scale)
        }
    }

    fun setMaxOffset(value: Float) {
        // Skipping an unchanged value avoids invalidating the controller for nothing.
        if (swipeController.getMaxOffset() == value) return
        swipeController.setMaxOffset(value)
        swipeController.invalidate()
    }

    fun setAttached(value: Boolean) {
        // Repeated calls with the same value do nothing, so attach and detach stay paired.
        if (attached == value) return
        attached = value
        if (value) {
            swipeController.attach(this)
        } else {
            swipeController.detach()
        }
    }

    private fun applyHudVisibility(visible: Boolean) {
        if (isDisposed) return
        val hudOptions = UiOptions.hud
        // Returns early when the stored option already matches, so the scheme controller is marked
        // only on a real change.
        if (hudOptions.isVisible() == visible) {
            return
        }
        hudOptions.setVisible(visible)
        if (visible) {
            UiSchemeController.markHudShown(true)
            return
        }

        UiSchemeController.markHudHidden(true)
        // When the HUD is hidden, the panel of the screen's view is revealed only in mode 1 and
        // only when the hint is not suppressed.
        if (screen.getMode() == 1 && !UiSchemeController.isHudHintSuppressed()) {
            screen.getView().getPanel().reveal()
        }
    }

    /** Whether the HUD is shown (swiped down). */
    fun isExpanded(): Boolean = swipeController.expanded

    fun isDragging(): Boolean = swipeController.isDragging()

    /** The panel moves under a drag. */
    val onDrag: EventSignal<Any>
        get() = swipeController.onOffsetChange

    /** The HUD was shown or hidden. */
    val onStateChange: EventSignal<Any?>
        get() = onHudToggled
}
