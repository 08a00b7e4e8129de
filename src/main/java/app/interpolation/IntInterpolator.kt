/*
 * Blends Int y values linearly; toInt truncates the fractional result toward zero.
 */
package app.interpolation

class IntInterpolator(input: Array<Point2>)
    : Interpolator(input)
{
  override fun blend(v: Float, y1: Any, y2: Any): Any
  {
    return (v * ((y2 as Int) - (y1 as Int)) + y1).toInt()
  }
}
