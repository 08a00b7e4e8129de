/*
 * Runs view animations for one weakly held view: a slide down from above, a fade in and a fade
 * out, plus a static fade-and-hide helper that needs no instance. The fades share the animating
 * flag, which is set before each fade starts and cleared when one ends. They report through
 * startEvent and endEvent, and expand also fires endEvent when it finishes. If the view has been
 * collected, each instance animation method returns without doing anything.
 */
package app.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.logging.Logger as DebugLog
import res.AnimationResources
import rs.core.event.EventSignal
import java.lang.ref.WeakReference

class AnimationHelper(view: View) {
    /**
     * Held weakly so the helper does not keep the view alive; expand and both fades read it once
     * and stop if it is gone.
     */
    private var viewRef: WeakReference<View> = WeakReference(view)
    private var animating = false
    private val views = mutableListOf<View>()
    /**
     * Durations are in milliseconds; only slideDuration has a setter, so fades always take 200.
     */
    private var slideDuration = 300L
    private var fadeDuration = 200L

    @JvmField
    var endEvent = EventSignal()

    @JvmField
    var startEvent = EventSignal()

    private fun expandView(view: View) {
        val height = view.height
        // A view that is not laid out yet has zero height; the method logs and returns, so
        // endEvent never fires for that call.
        if (height == 0) {
            DebugLog.log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view)
            return
        }
        // The view starts its own height above its place and slides down into it, e.g. a height of
        // 120 moves Y from -120 to 0.
        val animation = TranslateAnimation(0F, 0F, -height.toFloat(), 0F)
        animation.duration = slideDuration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                endEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        view.startAnimation(animation)
    }

    fun expand() {
        viewRef.get()?.let { expandView(it) }
    }

    fun fadeIn() {
        val view: View = viewRef.get() ?: return

        val anim = AnimationUtils.loadAnimation(view.context, AnimationResources.FADE_IN)
        anim.setDuration(fadeDuration)
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animating = false
                endEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                // Start and end callbacks act only while animating is set; the flag is
                // cleared when a fade ends.
                if (!animating) return
                view.visibility = View.VISIBLE
                startEvent.dispatch(null)
            }
        })
        // Kept hidden until the animation actually starts, when onAnimationStart makes it visible
        // while the flag is still set.
        view.visibility = View.INVISIBLE
        animating = true
        view.startAnimation(anim)
    }

    fun fadeOut() {
        val view = viewRef.get() ?: return
        val anim = AnimationUtils.loadAnimation(view.context, AnimationResources.FADE_OUT)
        anim.setDuration(fadeDuration)
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // If the flag was already cleared, for example by a fade-in that ended after this
                // fade-out started, the end is ignored and visibility is left unchanged.
                if (!animating) return
                animating = false
                view.visibility = View.INVISIBLE
                endEvent.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        animating = true
        view.startAnimation(anim)
    }

    fun setSlideDuration(duration: Long) {
        slideDuration = duration
    }

    /**
     * Reflects only the fades; expand never sets the flag.
     */
    val isAnimating get() = animating

    companion object {
        /**
         * Fades over a fixed 500 ms and then sets GONE, so the view stops taking layout space; no
         * events are dispatched.
         */
        fun hideWithFade(view: View) {
            val anim = AnimationUtils.loadAnimation(view.context, AnimationResources.FADE_OUT)
            anim.duration = 500L
            anim.interpolator = LinearInterpolator()
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
            view.startAnimation(anim)
        }
    }
}
