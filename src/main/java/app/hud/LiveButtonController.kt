/*
 * Owns the LIVE button inside a horizontally laid out container and slides that container between
 * two x positions set by the screen: expandedX while live is set and collapsedX otherwise.
 * updateLiveState derives live from the moment model, the pending live transition, the screen mode
 * and a debug flag, and it runs on every moment change. Pressing the button stops time scrolling
 * and returns the scene to live time. The label is translated again on locale changes through the
 * screen's thread controller, and dispose detaches the listeners and cancels the tween.
 */
package app.hud

import android.animation.Animator
import anim.PropertyAnimator
import config.AppFlags
import geometry.DebugFlags
import geometry.Platform
import layout.HorizontalLayout
import app.localization.Localizer
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer
import time.Moment
import tween.Tweens
import rs.lib.mp.gl.ui.RsButton

class LiveButtonController(private val screen: LandscapeHud) {
    private val container: LayoutContainer
    private val liveButton: RsButton = RsButton()
    private var animationListener: Animator.AnimatorListener
    private var live = false
    private var expandedX = 0
    private var collapsedX = 0
    private var tween: PropertyAnimator? = null
    /**
     * NaN never equals any value, so the first animateX call is never skipped.
     */
    private var currentX = Float.NaN
    /**
     * Set by skipNextUpdate so that the next real state change jumps into place instead of
     * animating.
     */
    private var suppressAnimation = false
    private var disposed = false

    private val liveChangeListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            screen.getRootView().getLandscapeView().getController().getTimeScroller().stopScroll()
            screen.getRootView().getSceneModel().getTimeController().goLive()
            // In the compact HUD the timeline is also told to snap to now, but only while the
            // button is active.
            if (AppFlags.isCompactHud() && getLiveButton().isActive()) {
                screen.getTimeline().getScroller().setSnapToNow(true)
            }
        }
    }

    private val stateListener = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateLiveState()
        }
    }

    private val refreshCallback: () -> Unit = {
        refreshLater()
    }

    init {
        val sceneModel = screen.getRootView().getSceneModel()
        val density = screen.requireStage().getUiManager().getDensity()
        val layout = HorizontalLayout()
        layout.setAlign(2)
        layout.setGap(4 * density)
        container = LayoutContainer(layout)

        if (AppFlags.isCompactHud()) {
            liveButton.setVisible(false)
        }
        liveButton.setName("yo-live-button")
        liveButton.setToggleable(false)
        liveButton.validate()
        liveButton.setSkin(screen.getSkin())
        liveButton.onAction.addListener(liveChangeListener)
        liveButton.getLabel().setText(Localizer.translate("LIVE"))
        container.addChild(liveButton)

        sceneModel.getMomentModel().moment.onChange.addListener(stateListener)
        // Registration with the localizer is posted to the main thread, and so is the removal in
        // dispose.
        Platform.getMain().post {
            registerRefresh()
        }

        // In the compact HUD the button is visible for the whole slide; when the slide ends it
        // stays visible only if live is set. The container is invalidated at both ends so its
        // layout follows.
        animationListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (AppFlags.isCompactHud()) liveButton.setVisible(true)
                container.invalidate()
            }

            override fun onAnimationEnd(animation: Animator) {
                if (AppFlags.isCompactHud()) liveButton.setVisible(this@LiveButtonController.live)
                container.invalidate()
            }

            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
        }
    }

    private fun registerRefresh() {
        Localizer.onLocaleChange.addCallback(refreshCallback)
    }

    private fun unregisterRefresh() {
        Localizer.onLocaleChange.removeCallback(refreshCallback)
    }

    private fun refreshLater() {
        // Label updates run on the screen's thread controller rather than on the thread that
        // reported the locale change.
        screen.threadController.post {
            runLabelUpdate()
        }
    }

    private fun runLabelUpdate() {
        updateLiveLabel()
    }

    private fun updateLiveLabel() {
        liveButton.getLabel().setText(Localizer.translate("LIVE"))
        liveButton.invalidate()
    }

    /**
     * The first real call only creates the 500 ms x tween and places the container directly at x.
     * Later calls retarget the tween, finish any run in progress, and then start again toward the
     * new x.
     */
    private fun animateX(x: Float) {
        if (currentX == x) return
        currentX = x

        val tween = tween
        if (tween == null) {
            val newTween = Tweens.createXAnimator(container)
            newTween.setDuration(500)
            container.setX(x)
            newTween.addListener(animationListener)
            this.tween = newTween
            return
        }

        tween.setTarget(x)
        if (tween.isRunning()) {
            tween.end()
        }
        tween.start()
    }

    /**
     * A new x moves the container only when it belongs to the current state. For example,
     * setExpandedX while live is false just stores the value for the next transition.
     */
    fun setCollapsedX(x: Int) {
        if (collapsedX == x) return
        collapsedX = x
        if (!this.live) {
            animateX(x.toFloat())
        }
    }

    fun setExpandedX(x: Int) {
        if (expandedX == x) return
        expandedX = x
        if (live) {
            animateX(x.toFloat())
        }
    }

    fun updateLiveState() {
        // live is true only when the moment is not live, no live transition is pending, the screen
        // mode is not 2, and the debug flag doesn't hide the button.
        val isLive = !screen.getRootView().getSceneModel().getMomentModel().moment.isLive() && !screen.getRootView().getSceneModel().getTimeController().isLiveTransitionPending() && screen.getMode() != 2 && !DebugFlags.hideLiveButton
        if (live == isLive) return

        live = isLive
        screen.requestLayout()

        // Jump path: visibility, active state and x are set at once, any tween is cancelled, and
        // the flag is cleared. If the state didn't change, the early return above leaves the flag
        // set until the next change.
        if (suppressAnimation) {
            liveButton.setVisible(isLive)
            liveButton.setActive(isLive)
            val targetX = (if (isLive) expandedX else collapsedX).toFloat()
            tween?.cancel()
            container.setX(targetX)
            currentX = targetX
            suppressAnimation = false
            return
        }

        if (isLive) {
            liveButton.setActive(true)
            // The slide to expandedX only runs while the button has a parent.
            if (liveButton.parent != null) {
                animateX(expandedX.toFloat())
            }
        } else {
            liveButton.setActive(false)
            animateX(collapsedX.toFloat())
        }
    }

    fun dispose() {
        disposed = true
        Platform.getMain().post {
            unregisterRefresh()
        }
        liveButton.onAction.removeListener(liveChangeListener)
        screen.getRootView().getSceneModel().getMomentModel().moment.onChange.removeListener(stateListener)

        tween?.cancel()
    }

    fun getContainer(): LayoutContainer {
        return container
    }

    fun getLiveButton(): RsButton {
        return liveButton
    }

    fun isLive(): Boolean {
        return live
    }

    /**
     * Forces an immediate check so that a change found now is applied without animation.
     */
    fun skipNextUpdate() {
        suppressAnimation = true
        updateLiveState()
    }
}
