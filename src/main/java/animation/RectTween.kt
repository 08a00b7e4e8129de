/*
 * Animates a rectangle held in four ValueHolders (x, y, width and height) through four ValueTweens
 * that all receive the same progress, so the whole rectangle moves and resizes in step. Each tween
 * begins from its holder's current value until setStart replaces the four start values; setEnd
 * sets the four targets.
 */
package animation

import geometry.ValueHolder

class RectTween(xw: ValueHolder, yw: ValueHolder, widthWrapper: ValueHolder, heightWrapper: ValueHolder): InterpolatedProgress() {

    private val xTween: ValueTween = ValueTween(xw)
    private val yTween: ValueTween = ValueTween(yw)
    private val widthTween: ValueTween = ValueTween(widthWrapper)
    private val heightTween: ValueTween = ValueTween(heightWrapper)

    override fun onProgressChanged(progress: Float) {
        xTween.setProgress(progress)
        yTween.setProgress(progress)
        widthTween.setProgress(progress)
        heightTween.setProgress(progress)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xTween.setEnd(x)
        yTween.setEnd(y)
        widthTween.setEnd(width)
        heightTween.setEnd(height)
    }

    /**
     * start and top are the x and y start values.
     */
    fun setStart(start: Float, top: Float, width: Float, height: Float) {
        xTween.setStart(start)
        yTween.setStart(top)
        widthTween.setStart(width)
        heightTween.setStart(height)
    }
}
