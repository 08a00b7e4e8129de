package app.interpolation

/**
 * Maps an x value to a y value by looking it up between the sorted x points of the input
 * and blending the y values of the two neighbouring points.
 */
abstract class Interpolator(input: Array<Point2>)
{
  lateinit var xVector: ArrayList<Float>
    protected set
  lateinit var yVector: ArrayList<Any>
    protected set
  private var index = 0

  protected abstract fun blend(v: Float, y1: Any, y2: Any): Any

  init {
    populate(input)
  }

  fun interpolate(x: Float): Any
  {
    // Starts from the segment found by the last call, so slowly changing x values scan few points.
    var aux = index
    var auxReal = xVector[aux]

    // this ensures that we're always starting from an index that is
    // either lesser than or equal to our x. In other words
    // it ensures that xVector[index] <= x

    while (x < auxReal) {
      aux--
      if (aux < 0) return yVector[aux + 1]
      auxReal = xVector[aux]
      index = aux
    }
    val listSize = xVector.size
    // Using >= means an x equal to a point moves to the next segment; above the last x the last y
    // is returned.
    while (x >= auxReal) {
      aux++
      if (aux == listSize) return yVector[aux - 1]
      auxReal = xVector[aux]
      index = aux - 1
    }

    val x0 = xVector[aux - 1]
    val x1 = auxReal
    val y0 = yVector[aux - 1]
    val y1 = yVector[aux]
    // With x0=2, x1=4 and x=3, v is 0.5.
    val v = (x - x0) / (x1 - x0)
    return blend(v, y0, y1)
  }

  /**
   * Input must be sorted by x and not empty; populate resets the search to the middle.
   */
  fun populate(input: Array<Point2>)
  {
    xVector = ArrayList()
    yVector = ArrayList()
    input.forEach {
      xVector.add(it.x)
      yVector.add(it.y)
    }
    index = xVector.size / 2
  }

}
