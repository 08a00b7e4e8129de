package o9

object MathUtil {
    /** Maps a running value onto a pulse between 1 - depth and 1, as Easing.pulse does. */
    fun mapRange(value: Float, perMinute: Float, depth: Float) = Easing.pulse(value, perMinute, depth)
}
