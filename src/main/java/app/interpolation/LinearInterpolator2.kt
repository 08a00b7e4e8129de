/*
 * Blends Float y values linearly: y1 plus v times the difference.
 */
package app.interpolation

open class LinearInterpolator2(input: Array<Point2>)
    : Interpolator(input)
{
  override fun blend(v: Float, y1: Any, y2: Any): Any = y1 as Float + v * ((y2 as Float) - y1)
}
