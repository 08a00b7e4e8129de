/*
 * Shows a timed tooltip pointing at a HUD button after launch and removes it when the guide
 * finishes. doLaunch logs the optional analytics event and queues attachTooltipIfActive on the
 * window thread. Attaching highlights the button, builds the tooltip and registers four listeners,
 * and detachTooltip removes each of them. Tooltip state changes drive completion: closeListener
 * marks the landscape id as seen for state 2 and completes the guide while it is started. The
 * anchor must be an RsButton with an AlphaSkin, because both casts fail otherwise.
 */
package app.tutorial

import geometry.Platform
import app.reporting.Analytics
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip
import app.math.Vector2
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.RsButton
import yo.core.options.UiSchemeController

abstract class AnchoredTooltipGuide(host: GuideController) : TimedLaunchGuide(host) {
    private var tooltipReady = false
    protected lateinit var tooltip: Tooltip
    private var tooltipText: String? = null
    private var landscapeId: String? = null
    private var analyticsName: String? = null

    /** The HUD button that the tooltip points at. */
    protected abstract fun getLandscapeWindow(): DisplayObject

    /**
     * Casts whatever the subclass returns, so a non-RsButton throws ClassCastException here.
     */
    private fun getAnchor(): RsButton = getLandscapeWindow() as RsButton

    override fun doLaunch() {
        analyticsName?.let { Analytics.logEvent(it, null) }
        window.threadController.execute { this.attachTooltipIfActive() }
    }

    /** Id stored in the options when the tooltip ends in state 2. */
    fun getLandscapeId(): String? = landscapeId

    fun setLandscapeId(value: String?) {
        this.landscapeId = value
    }

    fun setAnalyticsName(value: String?) {
        this.analyticsName = value
    }

    /** Returns true if the guide was launched more than 5 s ago. */
    fun isTimedOut(): Boolean {
        // Example: launchTime 1000 and current time 6001 gives 5001 > 5000, so this is true, but
        // at 6000 it is still false; an unlaunched guide is never timed out.
        return isLaunched && Platform.getCurrentTime() - launchTime > 5000L
    }

    protected fun setTooltipReady(flag: Boolean) {
        tooltipReady = flag
    }

    fun setTooltipText(text: String?) {
        this.tooltipText = text
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        window.threadController.execute { this.detachTooltipDeferred() }
    }

    /**
     * Any state change reported by the anchor button dismisses the tooltip.
     */
    private val anchorListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            tooltip.dismiss()
        }
    }

    private val boundsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // On window resize the anchor's screen rectangle is recomputed, but it is applied only
            // while the tooltip is on a stage.
            val anchor = getAnchor()
            val bounds = toGlobalBounds(anchor)
            if (tooltip.getStage() != null) {
                tooltip.setBounds(bounds)
            }
        }
    }

    private val closeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The state is read when the event arrives, before the deferred block runs, so a later
            // change cannot alter whether the id is marked seen.
            val shouldMarkSeen = tooltip.state == 2
            Platform.getThreadController().execute {
                if (shouldMarkSeen) {
                    getLandscapeId()?.let { UiSchemeController.markGuideSeen(it) }
                }
                // Every state-change event reaches this point, not only state 2; the isStarted
                // check skips completion once the guide is no longer started.
                if (isStarted) {
                    complete()
                }
            }
        }
    }

    private val stageResizeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            setTooltipReady(true)
        }
    }

    private fun toGlobalBounds(anchor: RsButton): Rectangle {
        val v = Vector2(0.0f, 0.0f)
        anchor.localToGlobal(v, v)
        val rect = Rectangle(v.values[0], v.values[1], anchor.getWidth(), anchor.getHeight())
        // An anchor lying wholly left of the screen has its right edge moved to 0, e.g. left -500
        // with width 100 becomes left -100; partly visible anchors are not changed.
        if (rect.left + rect.width < 0.0f) {
            rect.left = 0.0f - rect.width
        }
        // An anchor lying wholly above the screen is clamped so its bottom edge sits at 0, e.g.
        // top -300 with height 40 becomes top -40.
        if (rect.top + rect.height < 0.0f) {
            rect.top = 0.0f - rect.height
        }
        return rect
    }

    private fun detachTooltipDeferred() {
        detachTooltip()
    }

    private fun detachTooltip() {
        // Finishing before the deferred attach has run leaves tooltip uninitialized, so there is
        // nothing to remove.
        if (!::tooltip.isInitialized) {
            return
        }
        val host = windowContext
        val anchor = getAnchor()
        anchor.stateListeners.remove(anchorListener)
        (anchor.skin as AlphaSkin).stopHighlight()
        host.onResize.remove(boundsListener)
        host.getStage()?.root?.onChange?.remove(stageResizeListener)
        tooltip.dStateChanged.remove(closeListener)
        // Disposal comes last, after every listener this guide registered has been removed.
        tooltip.dispose()
    }

    private fun attachTooltip() {
        val host = windowContext
        // The UI scale multiplies the fixed 250 offset, e.g. scale 2 gives an offset of 500.
        val scale = host.requireStage().uiManager.scale
        val anchor = getAnchor()
        (anchor.skin as AlphaSkin).startHighlight()
        tooltip = Tooltip()
        // Subscribing before show() means state changes raised while showing are not missed.
        tooltip.dStateChanged.subscribe(closeListener)
        tooltip.setText(tooltipText)
        tooltip.setTimeoutMs(10000L)
        tooltip.setOffset(scale * 250.0f)
        tooltip.setAnchor(anchor)
        tooltip.show()
        host.addChild(tooltip)
        // Bounds are set after the tooltip joins the host, since boundsListener applies bounds
        // only to a staged tooltip.
        var bounds = toGlobalBounds(anchor)
        tooltip.setBounds(bounds)
        anchor.stateListeners.add(anchorListener)
        host.onResize.add(boundsListener)
        host.requireStage().root.onChange.add(stageResizeListener)
    }

    private fun attachTooltipIfActive() {
        if (disposed) {
            return
        }
        attachTooltip()
    }
}
