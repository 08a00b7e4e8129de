package numbers

object DimensionConverter {
    /** Rounds half up: 2.5 gives 3, -2.5 gives -2. */
    @JvmStatic
    fun roundToInt(value: Float) = Math.round(value)

    /** The value rounded to a whole number, as text: 34.6 gives "35". */
    @JvmStatic
    fun format(value: Float) = roundToInt(value).toString()
}
