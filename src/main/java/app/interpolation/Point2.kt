package app.interpolation

/**
 * Structure of a point.
 * @param x The position on the X axis.
 * @param y The position on the Y axis.
 */
class Point2(@JvmField var x: Float, @JvmField var y: Any)
