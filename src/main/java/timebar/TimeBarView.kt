package timebar

import app.time.TimeUtils
import rs.lib.mp.gl.ui.RsButton
import time.Moment
import widget.Panel
import yo.lib.mp.gl.landscape.context.ContextForecast
import yo.lib.mp.gl.landscape.context.MomentModel
import yo.lib.mp.gl.landscape.context.TimeModel

/**
 * The time bar's view: the moment picked along the forecast of the scene, inside a period of
 * days. A free licence reaches only [getLimitedDaysCount] days of it (-1: no limit); at least
 * [getMinHoursToFillScreen] hours fill the bar's width. Its label shows the moment's local time.
 */
class TimeBarView(val forecastModel: ContextForecast, val momentModel: MomentModel) : Panel() {
    private val moment = Moment()
    private val label = RsButton()

    init {
        label.setName("RsButtonTransparent")
        label.setInteractive(false)
        label.init()
        addChild(label)
        moment.onChange.add { m: Moment ->
            label.setText(TimeUtils.formatClock(TimeUtils.utcToLocal(m.getTimeMs(), m.getTimeZone())))
        }
    }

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

