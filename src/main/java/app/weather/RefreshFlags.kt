/*
 * Gathers which parts of the weather need refreshing until LocationWeather sends them in one
 * event; all start false.
 */
package app.weather

class RefreshFlags {
    @JvmField
    var refreshAll = false
    private var currentRefresh = false
    @JvmField
    var forecastRefresh = false
    fun setCurrentRefresh(value: Boolean) {

        currentRefresh = value
    }

    override fun toString(): String {
        return "all=" + refreshAll + "\ncurrent=" + currentRefresh + "\nforecast=" + forecastRefresh
    }
}
