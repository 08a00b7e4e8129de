package anim

import android.animation.ValueAnimator

/**
 * Animates one float property, read and written through getter and setter, from the value it has
 * when started to the value given to setTarget.
 */
class PropertyAnimator(private val getter: () -> Float, private val setter: (Float) -> Unit) : ValueAnimator() {
    private var target = 0f

    init {
        addUpdateListener { setter(it.animatedValue as Float) }
    }

    fun setTarget(value: Float) {
        target = value
    }

    override fun start() {
        setFloatValues(getter(), target)
        super.start()
    }
}
