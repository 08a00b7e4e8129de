package timebar

import time.Moment
import widget.UiContainer
import yo.lib.mp.gl.landscape.context.ContextForecast
import yo.lib.mp.gl.landscape.context.MomentModel
import yo.lib.mp.gl.landscape.context.TimeModel

/**
 * The time bar's view: the moment picked along the forecast of the scene, inside a period of
 * days. A free licence reaches only [getLimitedDaysCount] days of it (-1: no limit); at least
 * [getMinHoursToFillScreen] hours fill the bar's width.
 */
class TimeBarView(val forecastModel: ContextForecast, val momentModel: MomentModel) : UiContainer() {
    private val moment = Moment()
    private var period: TimeModel.Period? = null
    private var limitedDaysCount = -1
    private var minHoursToFillScreen = 0

    fun getMoment(): Moment = moment

    fun getPeriod(): TimeModel.Period? = period

    fun setPeriod(value: TimeModel.Period) {
        period = value
        invalidate()
    }

    fun getLimitedDaysCount(): Int = limitedDaysCount

    fun setLimitedDaysCount(value: Int) {
        limitedDaysCount = value
        invalidate()
    }

    fun getMinHoursToFillScreen(): Int = minHoursToFillScreen

    fun setMinHoursToFillScreen(value: Int) {
        minHoursToFillScreen = value
        invalidate()
    }

    private val scroller = Scroller()

    /** What scrolls the bar along its period. */
    fun getScroller(): Scroller = scroller

    inner class Scroller {
        /** Snapping to now puts the bar's moment back on the present at once. */
        fun setSnapToNow(value: Boolean) {
            if (value) moment.setLive()
        }
    }

    /** Moves the bar's start in by [value], past what lies over its left end. */
    fun setInsetStart(value: Float) = setPaddingLeft(value)
}

