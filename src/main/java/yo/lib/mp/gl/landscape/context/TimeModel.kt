package yo.lib.mp.gl.landscape.context

import time.Moment

/**
 * The span of time that the time bar covers: from the start of the local day that the moment
 * shows, [DAYS] days on. The context tells of a new period with a day change.
 */
class TimeModel(private val moment: Moment) {
    /** From [startMs] (inclusive) to [endMs] (exclusive), ms. */
    class Period(val startMs: Long, val endMs: Long)

    fun getPeriod(): Period {
        val start = moment.getDayStartMs()
        return Period(start, start + DAYS * DAY_MS)
    }

    companion object {
        const val DAYS = 10
        private const val DAY_MS = 86400000L
    }
}
