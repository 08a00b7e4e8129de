package app.moment.weather

import app.geometry.AstroCalc
import app.geometry.CopyrightBar
import app.landscape.download.LandscapeWeather
import app.localization.Localizer

/** The length of the day of the landscape's moment at its place: the time the sun stands above the horizon. */
object MomentSunInfo {
    private const val STEP_MS = 60000L
    private const val DAY_MS = 86400000L
    /** The sun's centre at this elevation (degrees) is seen rising or setting. */
    private const val HORIZON = -0.833

    @JvmStatic
    fun describeDayLength(model: LandscapeWeather): String {
        val moment = model.momentModel
        val start = moment.day.date
        if (start == 0L) return "?"
        val place = moment.location ?: CopyrightBar(0f, 0f)
        val calc = AstroCalc()
        var minutes = 0
        var time = start
        while (time < start + DAY_MS) {
            calc.setTime(time)
            if (calc.computePosition(place).elevation > HORIZON) minutes++
            time += STEP_MS
        }
        return Localizer.format("Day length {0} h {1} min", minutes / 60, minutes % 60)
    }
}
