package animator

import android.animation.Animator
import anim.PropertyAnimator

/**
 * Moves one float property, read and written through getter and setter, from the value it has
 * when played to the target.
 */
class Tween(getter: () -> Float, setter: (Float) -> Unit) : UiSchemeController() {
    private val animator = PropertyAnimator(getter, setter)

    init {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = listeners.forEach { it.onAnimationStart(this@Tween) }
            override fun onAnimationRepeat(animation: Animator) = listeners.forEach { it.onAnimationRepeat(this@Tween) }
            override fun onAnimationEnd(animation: Animator) = listeners.forEach { it.onAnimationEnd(this@Tween) }
            override fun onAnimationCancel(animation: Animator) = listeners.forEach { it.onAnimationCancel(this@Tween) }
        })
    }

    val playing: Boolean
        get() = animator.isRunning

    override fun setDuration(ms: Long) {
        animator.duration = ms
    }

    fun setTarget(value: Float) {
        animator.setTarget(value)
    }

    fun play() {
        animator.start()
    }

    /** Stops where it is, so the next play heads from there to the target. */
    fun restart() {
        animator.cancel()
    }

    override fun cancel() {
        animator.cancel()
    }
}
