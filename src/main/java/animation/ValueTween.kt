/*
 * Interpolates one ValueHolder in a straight line from start to end, writing start + (end - start)
 * * progress on each change; for example, start 10, end 20 and progress 0.25 give 12.5. The start
 * is first read from the holder, which must hold a Number.
 */
package animation

import geometry.ValueHolder

class ValueTween(private val target: ValueHolder): InterpolatedProgress() {
    private var start = 0f
    private var end = 1f

    init {
        setStart((target.get() as Number).toFloat())
    }

    override fun onProgressChanged(progress: Float) {
        val value = start + (end - start) * progress
        target.set(value)
    }

    fun setEnd(value: Float) {
        if (end == value) return
        end = value
    }

    fun setStart(value: Float) {
        if (start == value) return
        start = value
    }
}
