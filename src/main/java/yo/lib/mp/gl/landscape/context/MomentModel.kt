package yo.lib.mp.gl.landscape.context

import app.geometry.AstroCalc
import app.geometry.CopyrightBar
import time.Moment

/**
 * The moment that a landscape shows, at the place it shows: the sun's position there and then. The
 * moment is the context's once the model is attached to one.
 */
class MomentModel {
    class Astro(val sun: AstroCalc.Position)

    /** The place on the earth; null until the location is known, when the sun is taken over 0, 0. */
    var location: CopyrightBar? = null
    var moment = Moment()
    private val calc = AstroCalc()

    /** The day of the moment: date is the start of its local day (ms), unset while the moment is. */
    class Day(val date: Long)

    val day: Day
        get() {
            val ms = moment.getTimeMs()
            if (ms == 0L) return Day(0L)
            val offset = (moment.getTimeZone() * 3600000).toLong()
            return Day(Math.floorDiv(ms + offset, DAY_MS) * DAY_MS - offset)
        }

    fun astro(): Astro {
        calc.setTime(moment.getTimeMs())
        return Astro(calc.computePosition(location ?: CopyrightBar(0f, 0f)))
    }

    companion object {
        private const val DAY_MS = 86400000L
    }
}
