/*
 * Turns raw touch, pan and zoom input on the landscape stage into time scrolling, landscape
 * panning and zooming, and drag notifications. attach() creates the inertia helper and the detouch
 * timer and subscribes to the stage's motion, pan and scale signals; detach() unsubscribes, and
 * after it every listener ignores events. A horizontal drag moves the moment's time through
 * scrollBy and moveTimeBy, and a downward drag is reported through onDragMove and onDragUpdate.
 * Multi-finger pans and zooms move the landscape view instead. Inertia and snapping drive
 * isActive, and each change of isActive restarts a reset timer that ends zoom mode.
 */
package app.landscape.download

import config.AppFlags
import app.reporting.Crashlytics
import app.math.Vector2
import app.localization.Localizer
import platform.CompileTimeFlags
import geometry.Platform
import rs.core.event.Event
import rs.core.event.EventSignal
import rs.core.formatStackTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.HitTester
import rs.lib.mp.pixi.PanEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.MotionEvent as TouchEvent
import rs.lib.mp.pixi.ZoomEvent
import rs.lib.mp.ui.AlertButton
import timer.RsTimer
import app.time.TimeUtils
import yo.core.options.UiSchemeController as AppOptions
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeTouchController(private val landscapeNest: LandscapeNest) {
    val onDragStart = EventSignal<Event?>()
    val onDragEnd = EventSignal<Event?>()
    val onDragMove = EventSignal<Event?>()
    val onDragUpdate = EventSignal<Any?>()
    val onInertiaEnd = EventSignal<Event?>()
    val onActiveChanged = EventSignal<Event?>()
    val onDetouched = EventSignal<Event?>()
    val onLiveRequest = EventSignal<Event?>()
    val onTransformChanged = EventSignal<Event?>()

    /**
     * Created in attach(); a second down while it still runs marks detouchPending, and its tick
     * fires onDetouched when no finger is down.
     */
    private lateinit var detouchTimer: RsTimer
    private lateinit var inertiaScrollHelper: AlertButton
    private var hitObject: DisplayObject? = null
    /**
     * Id of the pointer whose coordinates drive dragging; onPointerUp hands it to the remaining
     * pointer.
     */
    private var activePointerId = 0
    /**
     * True between a second down that came within the detouch delay and the following up; moves
     * are ignored meanwhile, and an up before the timer ticks requests live time.
     */
    private var detouchPending = false
    /**
     * Makes the next detouch tick do nothing, once.
     */
    private var deferred = false
    private var touchActive = false
    private var scrolling = false
    private var verticalScroll = false
    private var singleTouch = false
    /**
     * Created lazily by setActive and dropped by detach, so the next setActive builds a fresh one.
     */
    private var resetTimer: RsTimer? = null
    /**
     * Copy of the view transform taken when zoom mode starts; restoreTransform animates back to
     * it.
     */
    private var saved: LandscapeTransform? = null
    private var inertiaActive = false
    private var snapping = false
    private var active = false
    private var initialized = false
    private var ready = true
    private var initPending = false
    /**
     * Set when the down landed on an object the nest may not pick; moves, ups and time scrolls are
     * ignored until the next down clears it.
     */
    private var touchBlocked = false
    var touchStart: Vector2? = null
        private set
    private var lastTouch: Vector2? = null
    private var scrollLocked = false
    private var zooming = false

    val stage: Stage
        get() = landscapeNest.context.stage

    val isActive: Boolean
        get() = active

    val isScrollLocked: Boolean
        get() = scrollLocked

    /**
     * The getter is renamed on the JVM so that it does not clash with the isInZoom() function
     * below, which would have the same JVM signature.
     */
    val isInZoom: Boolean
        @JvmName("inZoom") get() = zooming

    fun isInZoom(): Boolean = zooming

    val isVerticalScroll: Boolean
        get() = verticalScroll

    private fun onReady() {
    }

    private fun markPending() {
        if (initialized) return
        initPending = true
    }

    private val onMotionListener = rs.core.event.EventListener { event: TouchEvent ->
        if (initialized) return@EventListener
        if (event.consumed) return@EventListener
        val type: Int
        try {
            type = event.type
        } catch (e: IllegalArgumentException) {
            Crashlytics.setStringKey("e", event.toString())
            Crashlytics.logException(e)
            return@EventListener
        }
        // touch action codes
        when (type) {
            0 -> onTouchDown(event)
            2 -> onTouchMove(event)
            1 -> onTouchUp(event)
            6 -> onPointerUp(event)
            5 -> onTouchHover(event)
            3 -> endTouch()
        }
    }

    private val inertiaListener = rs.core.event.EventListener { event: AlertButton.ScrollEvent ->
        scrollBy(event.delta)
    }

    private val transformListener = rs.core.event.EventListener { event: PanEvent ->
        if (event.target.stage != stage) return@EventListener
        if (initialized) return@EventListener
        if (event.type == 2) {
            setInertiaActive(false)
            return@EventListener
        }
        // A multi-finger pan, or any pan while scroll is locked or zoom mode is on, switches the
        // landscape into pan mode; through updateActive this also makes the controller active.
        if (event.gesture.pointerCount > 1 || isScrollLocked || isInZoom) {
            if (!inertiaActive) {
                setInertiaActive(true)
            }
        }
        if (inertiaActive) {
            if (!isVerticalScroll && !scrolling) {
                // Panning takes over from any single-finger gesture, so its touch state is cleared
                // first; the deltas are negated before they reach the view.
                if (touchStart != null) clearTouchState()
                panLandscape(-event.dx, -event.dy)
            }
        }
    }

    private val stageListener = rs.core.event.EventListener { event: ZoomEvent ->
        if (initialized) return@EventListener
        if (event.target.stage != stage) return@EventListener
        when (event.type) {
            // Snapping lasts from a type 1 to a type 2 zoom event and keeps the controller active
            // while on.
            1 -> setSnapping(true)
            2 -> setSnapping(false)
        }
        if (isVerticalScroll || scrolling) return@EventListener
        if (touchStart != null) clearTouchState()

        var scale = event.scale
        val currentScale = stage.scale
        //clamp scale
        if (scale < 0.9f) scale = 0.9f
        else if (scale > 1.1f) scale = 1.1f

        zoomLandscape(scale, event.centerX, currentScale)
    }


    private fun panLandscape(dx: Float, dy: Float) {
        // Throws if the nest holds no landscape; a view without a container is left unchanged.
        val landscape = landscapeNest.landscape ?: throw IllegalStateException("Required value was null.")

        val lc = landscape.view
        if (lc.container == null) return
        lc.panBy(dx, dy)
    }

    private fun zoomLandscape(scale: Float, centerX: Float, oldScale: Float) {
        val landscape = landscapeNest.landscape ?: throw IllegalStateException("Required value was null.")

        val lc = landscape.view
        if (lc.container == null) return
        // The clamped event scale multiplies the view's current scale, so successive events
        // compound.
        lc.zoomAt(lc.scale * scale, centerX, oldScale)
    }


    private fun requestLive() {
        if (touchBlocked) return
        // A listener that consumes this event keeps the moment from going live.
        val event = Event()
        onLiveRequest.dispatch(event)
        if (event.consumed) return

        landscapeNest.context.momentController.goLive()
    }

    private fun fireDetouch() {
        val e = Event()
        onDetouched.dispatch(e)
    }

    private val isDragging: Boolean
        get() = scrolling || verticalScroll

    fun setActive(active: Boolean) {
        // Every change restarts the reset timer and turns zoom mode on; when the timer ticks,
        // resetListener turns zoom mode off again.
        if (this.active == active) return
        this.active = active
        var timer = resetTimer
        if (timer == null) {
            timer = RsTimer(10000, 1)
            resetTimer = timer
            timer.onTick.add(resetListener)
        }
        timer.reset()
        timer.start()

        setZooming(true)
        if (!active) {
            // On becoming inactive the nest reapplies its current transform in manifest mode or
            // while attached.
            if (landscapeNest.transformMode == "manifest" || landscapeNest.isAttached()) {
                landscapeNest.applyCurrentTransform()
            }
            if (!ready) {
                cancelPending()
            }
        }
        onActiveChanged.dispatch(null)
    }

    private fun endTouch() {
        // clearTouchState dispatches the drag-end notifications before the flags are cleared; a
        // cancel on a blocked touch leaves the inertia helper untouched.
        if (touchStart != null) {
            clearTouchState()
        }
        touchStart = null
        touchActive = false
        verticalScroll = false
        scrolling = false

        if(touchBlocked) return

        inertiaScrollHelper.reset()
    }

    private fun onTouchDown(event: TouchEvent) {
        touchActive = true
        touchBlocked = false
        // Only type 0 reaches here, so this reads pointer 0.
        val pointerIndex = event.type
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)
        activePointerId = event.getPointerId(0)
        lastTouch = Vector2(x, y)
        val tempTouchStart = lastTouch
        touchStart = tempTouchStart
        inertiaScrollHelper.stop()
        // A down during an ongoing drag, or while a detouch is pending, makes the coming detouch
        // tick a no-op; otherwise a down while the detouch timer still runs marks the pending
        // detouch.
        if (detouchPending || scrolling || verticalScroll) {
            deferred = true
            detouchPending = false
        } else {
            detouchPending = detouchTimer.isRunning
        }
        inertiaScrollHelper.begin(event)
        if (detouchPending) stopInertia()
        detouchTimer.reset()
        detouchTimer.start()

        val hit = stage.hitTester().hitTest(x, y)
        hitObject = hit
        // A hit on an object the nest may not pick blocks the whole touch.
        if(hit != null && !HitTester.canPick(landscapeNest, hit)) {
            touchStart = null
            touchBlocked = true
            return
        }
        // A separate vector from lastTouch is needed, since handleDrag and onPointerUp overwrite
        // touchStart's values in place.
        touchStart = Vector2(x, y)
    }

    private fun onTouchMove(event: TouchEvent) {
        if(touchBlocked) return
        if (detouchPending) return
        var index: Int
        var x: Float
        var y: Float
        index = event.indexOfPointer(activePointerId)
        // -1 means the tracked pointer is not in this event.
        if (index == -1) return
        if (index >= event.pointerCount) {
            Crashlytics.setIntKey("index", index)
            Crashlytics.setIntKey("pointerCount", event.pointerCount)
            Crashlytics.setIntKey("activePointerId", activePointerId)
            Crashlytics.logException(IllegalStateException("unexpected pointer index"))
            return
        } else {
            try {
                x = event.getX(index)
                y = event.getY(index)
            } catch (e: Exception) {
                // A coordinate read that fails throws in debug builds and drops the move
                // otherwise.
                if (CompileTimeFlags.IS_DEBUG) {
                    throw RuntimeException("""
    2, unexpected pointer index, index=$index, pointerCount=${event.pointerCount}, e2...
    ${formatStackTrace(e)}
    """.trimIndent())
                }
                return
            }
        }
        // Drags are handled only for a lone pointer with id 0; lastTouch is updated after
        // handleDrag so that its pan delta is measured from the previous move.
        singleTouch = event.pointerCount == 1 && event.getPointerId(0) == 0
        if (singleTouch) {
            handleDrag(event, x, y)
        }
        lastTouch = Vector2(x, y)
    }

    private fun onTouchHover(event: TouchEvent) {
    }

    private fun onPointerUp(event: TouchEvent) {
        if(touchBlocked) return
        val pointerIndex = event.actionIndex()
        val start = touchStart ?: return

        val pointerId = event.getPointerId(pointerIndex)
        if (activePointerId != pointerId || event.pointerCount == 0) return

        // The remaining pointer takes over, and touchStart is rebased to it so the drag does not
        // jump; if pointer 0 of two lifts, pointer 1 now drives.
        val index = if (pointerIndex == 0) 1 else 0
        start.values[0] = event.getX(index)
        start.values[1] = event.getY(index)
        activePointerId = event.getPointerId(index)
    }

    private fun onTouchUp(event: TouchEvent) {
        if(touchBlocked) return
        inertiaScrollHelper.finish()
        if (inertiaActive) {
            // An up that ends an inertia pan or a snap is consumed so that it is not treated as a
            // tap.
            event.setConsumed(true)
            setInertiaActive(false)
        }

        touchActive = false

        if (snapping) event.setConsumed(true)
        touchStart = null
        val flag = scrolling
        if (flag) {
            // A finished horizontal scroll is handed to the inertia helper, whose ScrollEvents
            // reach scrollBy through inertiaListener.
            inertiaScrollHelper.release()
            scrolling = false
        }
        val wasInterrupt = verticalScroll
        if (wasInterrupt) verticalScroll = false
        if (detouchPending) {
            // The detouch timer still running means this up closes a quick second tap, so live
            // time is requested instead of a detouch.
            if (detouchTimer.isRunning) {
                detouchTimer.stop()
                requestLive()
            }
            detouchPending = false
        }
        touchStart = null
        if (flag) onDragEnd.dispatch(null)
        if (wasInterrupt) {
            verticalScroll = false
            onInertiaEnd.dispatch(null)
        }
    }

    private fun scrollBy(value: Float) {
        if(touchBlocked) return
        var offset = value
        // Right-to-left layouts reverse the direction: a 20 px move to the right moves time back
        // by 20 units.
        if (Localizer.isRtl) offset = -offset
        moveTimeBy(offset)
        stage.threadController.onIdle()
    }

    private fun handleDrag(event: TouchEvent, x: Float, y: Float) {
        val tempStartTouch = touchStart ?: return
        var iScrollingChanged = false
        var iMoveChanged = false
        val dx = x - tempStartTouch.values[0]
        val dy = y - tempStartTouch.values[1]
        // While scroll is locked or zoom mode is on, an ongoing drag pans the landscape by the
        // step since the last move instead of scrolling time.
        if ((scrollLocked || zooming) && isDragging) {
            setInertiaActive(true)
            val lastTouch = lastTouch ?: throw IllegalStateException("Required value was null.")
            panLandscape(x - lastTouch.values[0], y - lastTouch.values[1])
            return
        }
        if (!scrollLocked && !scrolling && !verticalScroll) {
            // A mouse scrolls at once; a finger once it moves sideways past the touch slop, more than down.
            scrolling = event.isMouse() || kotlin.math.abs(dx) > maxOf(AppFlags.dragThreshold(), dy)
            iMoveChanged = dy > AppFlags.dragThreshold()
            verticalScroll = iMoveChanged
            iScrollingChanged = scrolling
            val dragged = iScrollingChanged || iMoveChanged
            if (dragged) {
                detouchTimer.stop()
            } else {
                iScrollingChanged = false
                iMoveChanged = iScrollingChanged
            }
        }
        if (zooming) return
        if (scrolling) {
            // Only x is rebased, so each move scrolls time by the step since the previous move
            // while dy stays measured from the down.
            tempStartTouch.values[0] = x
            scrollBy(dx)
            inertiaScrollHelper.update(event)
        }
        val wasInterrupt = verticalScroll
        // onDragStart and onDragMove fire only on the move that starts the drag, and onDragUpdate
        // fires on every move of a vertical drag.
        if (iScrollingChanged) onDragStart.dispatch(null)
        if (iMoveChanged) onDragMove.dispatch(null)
        if (wasInterrupt) onDragUpdate.dispatch(event)
    }

    private fun setInertiaActive(value: Boolean) {
        if (inertiaActive == value) return
        inertiaActive = value
        updateActive()
    }

    fun setScrollLocked(value: Boolean) {
        scrollLocked = value
    }

    private fun setSnapping(value: Boolean) {
        if (snapping == value) return
        snapping = value
        updateActive()
    }

    fun setZooming(zooming: Boolean) {
        if (this.zooming == zooming) return
        this.zooming = zooming
        // Throws if the nest holds no landscape; turning zoom mode off discards the snapshot.
        saved = if (zooming) landscapeNest.landscape!!.view.currentTransform?.let { LandscapeTransform(it) } else null
        onTransformChanged.dispatch(null)
    }

    private fun moveTimeBy(value: Float) {
        val momentController = landscapeNest.context.momentController
        val moment = momentController.moment
        // Each full timeScrollUnit of movement moves the moment by five hours (18,000,000 ms);
        // half a unit moves it by 2.5 hours.
        val msec = (value / AppFlags.timeScrollUnit() * (3600000L * 5.0f).toLong()).toLong()
        val newTime = moment.getTimeMs() + msec
        val timezone = moment.getTimeZone()
        val startOfDayUtc = TimeUtils.startOfDay(timezone)
        val extra = newTime - startOfDayUtc
        // Landing more than two hours past the day start TimeUtils gives for the moment's zone
        // records lastFarScrollTime on the main thread, at most once every 24 hours.
        if (extra > 2 * 3600L * 1000L) {
            Platform.getMainThread().postLater {
                val now = TimeUtils.now()
                if (now - AppOptions.lastFarScrollTime > 24 * 3600L * 1000L) {
                    AppOptions.lastFarScrollTime = now
                }
            }
        }
        momentController.setInstantLocalTimeMs(newTime)
    }

    private fun updateActive() {
        setActive(inertiaActive || snapping)
    }

    private val resetListener = rs.core.event.EventListener<RsTimer> {
        setZooming(false)
    }

    private val detouchListener = rs.core.event.EventListener<RsTimer> {
        if (deferred) {
            deferred = false
            return@EventListener
        }
        if (!touchActive) {
            fireDetouch()
        }
    }

    /**
     * Listeners receive onDragEnd even when no drag had started, and inertia end is reported for a
     * vertical drag.
     */
    private fun clearTouchState() {
        touchStart = null
        touchActive = false
        onDragEnd.dispatch(null)


        if (verticalScroll) {
            verticalScroll = false
            onInertiaEnd.dispatch(null)
        }
        if (scrolling) {
            scrolling = false
            onDragEnd.dispatch(null)
        }
    }

    fun stopInertia() {
        inertiaScrollHelper.stop()
    }

    fun detach() {
        // Must follow attach(), whose lateinit fields are used here; the flag makes every listener
        // ignore later events.
        initialized = true
        inertiaScrollHelper.signal.remove(inertiaListener)
        inertiaScrollHelper.dispose()
        stage.panSignal.remove(transformListener)
        stage.scaleSignal.remove(stageListener)
        stage.onMotion.remove(onMotionListener)
        detouchTimer.stop()
        val timer = resetTimer
        if (timer != null) {
            // The timer is dropped so that setActive creates and subscribes a new one.
            timer.onTick.remove(resetListener)
            if (timer.isRunning) timer.stop()
            resetTimer = null
        }
        Platform.getMainThread().postLater {onReady()}
    }

    fun cancelPending() {
        // Ends zoom mode without restoring the saved transform.
        resetTimer?.stop()

        setZooming(false)
    }

    fun attach() {
        // Must run before any event or detach(), since the helper and the detouch timer are only
        // created here.
        inertiaScrollHelper = AlertButton()
        inertiaScrollHelper.signal.add(inertiaListener)
        detouchTimer = RsTimer(AppFlags.detouchDelay(), 1)
        detouchTimer.onTick.add(detouchListener)
        stage.onMotion.add(onMotionListener)
        stage.panSignal.add(transformListener)
        stage.scaleSignal.add(stageListener)
        Platform.uiThread().post { markPending() }
    }

    fun restoreTransform() {
        val timer = resetTimer
        timer?.stop()

        // The snapshot is passed on before setZooming(false) clears it.
        landscapeNest.landscape!!.view.animateTo(saved) { }
        setZooming(false)
    }

    /** What scrolls the moment on after the fingers lift; stopped when the moment is set another way. */
    fun getTimeScroller(): AlertButton = inertiaScrollHelper

    companion object

    /** The Easter egg hunt of the nest's landscapes. */
    val eggHunt get() = landscapeNest.context.getModel().eggHunt

    /** A touch, inertia or snap moves the landscape. */
    val isTransforming: Boolean
        get() = active

    /** The landscape is zoomed or panned by the fingers. */
    val isPanning: Boolean
        get() = zooming
}
