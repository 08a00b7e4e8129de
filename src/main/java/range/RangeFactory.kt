package range

object RangeFactory {
    /** The value, raised to min when it is below it. */
    fun coerceAtLeast(value: Float, min: Float) = if (value < min) min else value
}
