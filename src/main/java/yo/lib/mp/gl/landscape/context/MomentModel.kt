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

    fun astro(): Astro {
        calc.setTime(moment.getTimeMs())
        return Astro(calc.computePosition(location ?: CopyrightBar(0f, 0f)))
    }
}
