package yo.lib.mp.gl.landscape.context

/**
 * The light of the moment and place that the landscapes show, from the sun's elevation: dark once
 * the sun is below the horizon, night once it is more than 6 degrees below (the end of civil
 * twilight), and the colour of the light, white by day, fading to night blue through twilight.
 */
class Daylight(private val context: AppContext) {
    private fun elevation(): Double = context.getModel().momentModel.astro().sun.elevation

    fun isDark(): Boolean = elevation() < 0.0

    fun isNight(): Boolean = elevation() < NIGHT

    /** RGB of the light: white at the horizon and above, night blue at 6 degrees below. */
    fun getColor(): Int {
        val t = ((elevation() - NIGHT) / -NIGHT).coerceIn(0.0, 1.0).toFloat()
        fun channel(shift: Int): Int {
            val c = (NIGHT_COLOR shr shift) and 0xff
            return Math.round(c + (0xff - c) * t) shl shift
        }
        return channel(16) or channel(8) or channel(0)
    }

    companion object {
        private const val NIGHT = -6.0
        private const val NIGHT_COLOR = 0x3c4a78
    }
}
