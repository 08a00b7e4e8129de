/*
 * Drives two ValueTweens from one progress value, so both holders move together. onProgressChanged
 * passes the same progress to each, and setStart and setEnd update the pair.
 */
package animation

import geometry.ValueHolder

class PairTween(xw: ValueHolder, yw: ValueHolder): InterpolatedProgress() {
    private val xTween: ValueTween = ValueTween(xw)
    private val yTween: ValueTween = ValueTween(yw)

    override fun onProgressChanged(progress: Float) {
        xTween.setProgress(progress)
        yTween.setProgress(progress)
    }

    fun setEnd(x: Float, y: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xTween.setStart(x)
        yTween.setStart(y)
    }
}
