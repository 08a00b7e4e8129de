package yo.lib.mp.gl.landscape.context

import time.Clock
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

import app.forecast.WeatherModel
import app.geometry.CopyrightBar
import rs.core.event.EventListener
import season.SeasonModel
import time.Moment
import java.time.Instant
import java.time.ZoneOffset

/**
 * What the landscapes of a context show: the moment with its sun ([momentModel]), the [weather]
 * and the [season], for the location set. The window may hold the model and hand it to its
 * context, which lends it its moment ([attach]). The season follows the moment's month, the
 * months of a season turned round south of the equator. A change is published through the
 * context: a moved moment as momentDelta.astro (and season when the season changes), new weather
 * as weather.
 */
class ContextModel {
    val momentModel = MomentModel()
    val weather = ContextWeather()
    val season = SeasonModel(seasonAt())
    /** The weather as the village's characters read it (see [AppContext.getForecast]). */
    val landscapeForecast = LandscapeForecast()

    /** The window's location, whose weather the landscapes show; null outside a window. */
    var location: app.location.LocationController? = null
        set(value) {
            field?.weather?.current?.weather?.onChange?.remove(locationWeatherListener)
            field?.onChange?.remove(locationInfoListener)
            field = value
            value?.onChange?.add(locationInfoListener)
            value?.getMainInfo()?.let { info ->
                if (info.timeZone != momentModel.moment.getTimeZone()) momentModel.moment.setTimeZone(info.timeZone)
                setLocation(info.getCoordinates().latitude, info.getCoordinates().longitude)
            }
            val weather = value?.weather?.current?.weather ?: return
            weather.onChange.add(locationWeatherListener)
            setWeather(weather)
        }
    private val locationWeatherListener = EventListener<Any?> { location?.let { setWeather(it.weather.current.weather) } }
    /** The shown place's time zone and coordinates, for the moment and the sun, on each change of the location. */
    private val locationInfoListener = EventListener<Any?> {
        val info = location?.getMainInfo() ?: return@EventListener
        if (info.timeZone != momentModel.moment.getTimeZone()) momentModel.moment.setTimeZone(info.timeZone)
        setLocation(info.getCoordinates().latitude, info.getCoordinates().longitude)
    }

    /** The egg hunt whose eggs the landscapes show. */
    @JvmField
    var eggHunt = EggHuntModel(null)
    private var context: AppContext? = null
    private val momentListener = EventListener<Moment> { onMomentChange() }

    private var ownClock: Clock? = null

    /** The clock of the moment shown: the context's once attached. */
    val clock: Clock
        get() = context?.clock ?: ownClock ?: Clock(momentModel.moment) { geometry.Platform.currentTimeMs() }.also { ownClock = it }

    /** Marks all of the model changed for the context. */
    fun invalidate() {
        context?.invalidateAll()
    }

    /** Hands the changes to the context's landscapes. */
    fun commit() {
        context?.apply()
    }

    fun attach(context: AppContext) {
        momentModel.moment.onChange.remove(momentListener)
        this.context = context
        momentModel.moment = context.momentController.moment
        momentModel.moment.onChange.add(momentListener)
        onMomentChange()
    }

    fun setLocation(latitude: Float, longitude: Float) {
        momentModel.location = CopyrightBar(latitude, longitude)
        onMomentChange()
    }

    private var weatherModel: WeatherModel? = null
    private val forecast = ContextForecast { weatherModel }

    /** The weather shown, as the scenes test it. */
    fun getForecast(): ContextForecast = forecast

    fun setWeather(value: WeatherModel) {
        weatherModel = value
        weather.setWeather(value)
        landscapeForecast.setWeather(value)
        val context = context ?: return
        context.requestDelta().weather = true
        context.apply()
    }

    private fun onMomentChange() {
        val id = seasonAt()
        val seasonChanged = id != season.id
        season.id = id
        val context = context ?: return
        val delta = context.requestDelta()
        delta.timeChanged = true
        if (delta.momentDelta == null) delta.momentDelta = LandscapeContextDelta.MomentDelta()
        delta.momentDelta.astro = true
        if (seasonChanged) delta.season = true
        context.apply()
    }

    private fun seasonAt(): String {
        val moment = momentModel.moment
        val ms = moment.getTimeMs() + (moment.getTimeZone() * 3600000).toLong()
        var month = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).monthValue
        if ((momentModel.location?.latitude ?: 0f) < 0f) month = (month + 5) % 12 + 1
        return when (month) {
            3, 4, 5 -> "spring"
            6, 7, 8 -> "summer"
            9, 10, 11 -> "autumn"
            else -> "winter"
        }
    }

    /** The context that runs the landscapes (its renderer), once attached. */
    val engine: AppContext get() = checkNotNull(context)
}
