/*
 * Drives a scripted day in the village landscape. loadScene pins the clock, sets wind gusts and
 * loads the landscape, and startSeasonAnimation then freezes the moment, sets the starting zoom
 * and loads current and forecast weather. Each timer tick after that runs a small step machine in
 * updateAnimation that plays the season track, zooms in, advances the simulated clock at an
 * hour-dependent speed and finally calls finish. Each tick also places and fades a finger sprite
 * over the swipe target in autumn and winter, and sets the overlay alpha (faded out in summer).
 * The season field decides which branches run.
 */
package weather

import app.actor.VillageLifePart
import app.moment.weather.LocationModel
import effects.WindGusts
import geometry.DebugFlags
import geometry.FloatMath
import geometry.Platform
import app.math.Vector2
import rs.core.logDebug
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.DisplayUtil.toggleChild as setChildVisible
import scenery.SceneryFlags
import timer.RsTimer
import app.time.TimeUtils
import rs.lib.mp.pixi.DisplayObject as SwipeView
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.model.landscape.LandscapeTransform

class VillageScene(host: SceneController): WeatherScene(host) {
    init {
        setPlayEnabled(false)
        setLocationName("village_summer")
    }

    private val season = "summer"

    private val summerScale = 1.4f
    private val defaultScale = 1.8f
    private val middayHour = 13f
    private val eveningHour = 19.5f
    private val endHour = 36f

    private lateinit var fingerImage : Sprite

    private var step: Int = 0
    private var stepStartMs: Long = 0L
    private var dayStartMs: Long = 0L
    private var started = false

    /**
     * Hours since dayStartMs, so 13 means 13:00 of the frozen day and values above 24 fall into
     * the next day, as endHour 36 does.
     */
    private fun hoursSince(time: Long): Float {
        return (time - dayStartMs).toFloat() / (1000 * 3600)
    }

    val stage: YoStage get() = landscapeView.requireStage() as YoStage

    /**
     * The pan offsets the viewport against a point 460 by 750 pixels scaled by the pixel ratio,
     * then multiplies by scale. For example, width 1080, ratio 2 and scale 1.8 give x = (540 -
     * 920) * 1.8 = -684.
     */
    private fun createTransform(scale: Float): LandscapeTransform {
        val transform = LandscapeTransform()
        val ratio = landscapeView.getView().getPixelRatio()
        transform.scale = scale
        transform.setPan(
            Vector2(
                (landscapeView.getViewportWidth() / 2 - 460 * ratio) * scale,
                (landscapeView.getViewportHeight() - 750 * ratio) * scale
            )
        )
        return transform
    }

    /**
     * Inverse of hoursSince: hour 19.5 gives dayStartMs plus 70,200,000 ms.
     */
    private fun hourToTime(hour: Float): Long {
        return (dayStartMs + hour * 3600000L).toLong()
    }

    private fun applyFog() {
        // Animates from the starting transform to the default zoom of 1.8, which in summer is a
        // zoom in from 1.4.
        landscapeView.getView().animateTransform(createTransform(defaultScale), 0.00040000002f)
    }

    /**
     * Below t = 1200 ms it maps 600..1200 onto 0..1, and otherwise it maps 1800..2200 onto 1..0.
     * For example, t = 900 gives 0.5 and t = 2000 gives 0.5.
     */
    private fun fingerAlphaAutumn(time: Long): Float {
        var alpha = 1.0f
        val t = time.toFloat()
        if (t < 1200) {
            alpha = FloatMath.mapRange(t, 600f, 1200f, 0f, 1f)
        }
        else {
            alpha = FloatMath.mapRange(t, 1800f, 2200f, 1f, 0f)
        }
        return alpha
    }

    private fun fingerAlphaSummer(time: Long): Float {
        var alpha = 1.0f
        val t = time.toFloat()
        if (t < 1200) {
            alpha = FloatMath.mapRange(t, 600f, 1200f, 0f, 1f)
        }
        else {
            alpha = FloatMath.mapRange(t, 1800f, 2200f, 1f, 0f)
        }
        return alpha
    }

    /**
     * Same fade-in as the other seasons, but the fade-out maps 3000..3400 ms onto 1..0.
     */
    private fun fingerAlphaWinter(time: Long): Float {
        var alpha = 1.0f
        val t = time.toFloat()
        if (t < 1200) {
            alpha = FloatMath.mapRange(t, 600f, 1200f, 0f, 1f)
        }
        else {
            alpha = FloatMath.mapRange(t, 3000f, 3400f, 1f, 0f)
        }
        return alpha
    }

    /**
     * Maps 3000..3400 ms after start onto 1..0, so t = 3200 gives 0.5.
     */
    private fun bgAlphaSummer(time: Long): Float {
        return FloatMath.mapRange(time.toFloat(), 3000f, 3400f, 1f, 0f)
    }

    override fun onTick(e: RsTimer) {
        super.onTick(e)
        // The base script ticks first, then the step machine advances using the ticker speed as
        // its time scale.
        updateAnimation(ticker.getSpeed())
    }

    private fun updateAnimation(timeScale: Float) {
        // stepMs is the time spent in the current step, and sinceStart is measured from the
        // startTime stamped by WeatherScene once loading ends.
        val stepMs = Platform.currentTimeMs() - stepStartMs
        val sinceStart = Platform.currentTimeMs() - startTime
        val moment = weatherModel.moment
        logDebug("state=" + step + ", stepMs=" + stepMs)
        var time = moment.getTimeMs()
        var hour = hoursSince(time);
        // Steps: 0 plays the track, 1 waits and then zooms, 2 advances the clock, and 3 waits and
        // then finishes. Step 7 matches no branch, so the clock stops advancing while the finger
        // and overlay updates below still run.
        when (step) {
            0 -> {
                landscapeView.playTrack(season)
                step = 1
            }
            6 -> {
                // Returning here also skips the finger and overlay updates for that tick.
                if (stepMs < DebugFlags.timeFactor * 1500.0) return
            }
            1 -> {
                // Summer waits 2000 ms times timeFactor, and other seasons pass at once because
                // their threshold is 0.
                if (stepMs > (if (season == "summer") DebugFlags.timeFactor * 2000 else 0 * DebugFlags.timeFactor)) {
                    if (season == "summer") {
                        applyFog()
                    }
                    stepStartMs = Platform.currentTimeMs()
                    step = 2
                }
            }
            2 -> {
                // Clock speed depends on the hour of the simulated day
                var lowMinuteMs = 120f
                var highMinuteMs = 300f
                if (hour > 21) {
                    lowMinuteMs = 60f
                    highMinuteMs = 780f
                }
                var minuteDurationMs: Float
                if (hour < 11) {
                    // For example, hour 8.25 is halfway between 6.5 and 10, giving 210 ms per
                    // minute.
                    minuteDurationMs = FloatMath.mapRange(hour, 6.5f, 10f, lowMinuteMs, highMinuteMs)
                } else if (hour < middayHour) {
                    minuteDurationMs = FloatMath.mapRange(hour, 11f, middayHour, highMinuteMs, lowMinuteMs)
                } else if (hour < eveningHour) {
                    // Between 13:00 and 19:30 the clock speeds up from 900 to 60 ms per minute.
                    minuteDurationMs = FloatMath.mapRange(hour, middayHour, eveningHour, 900f, 60f)
                } else if (hour < 21){
                    minuteDurationMs = FloatMath.mapRange(hour, eveningHour, 21f, 120f, 300f)
                } else if (hour < 22){
                    minuteDurationMs = FloatMath.mapRange(hour, 21f, 22f, 300f, 240f)
                } else if (hour < 23){
                    minuteDurationMs = FloatMath.mapRange(hour, 22f, 23f, 240f, 1200f)
                } else {
                    minuteDurationMs = FloatMath.mapRange(hour, 23f, endHour, 1200f, 300f)
                }

                // For example, a delay of 16 at 240 ms per minute, with speed and timeFactor of 1,
                // adds 16 * 60000 / 240 = 4000 ms of simulated time this tick.
                time = time + (ticker.getDelay() * 60000f * timeScale / minuteDurationMs / DebugFlags.timeFactor).toLong()
                hour = hoursSince(time)
                logDebug("realHour=$hour")
                moment.setTimeMs(time)
                // Each season stops at its own hour: summer at 13:00, autumn at 19:30 and winter
                // at 36, which is noon of the next day. Autumn and winter also snap the clock to
                // that hour.
                if (season == "summer") {
                    if (hour >= middayHour) {
                        step = 7
                    }
                } else if (season == "autumn") {
                    if (hour >= eveningHour){
                        step = 7
                        moment.setTimeMs(hourToTime(eveningHour))
                    }
                } else if (season == "winter") {
                    if (hour >= endHour){
                        step = 7
                        moment.setTimeMs(hourToTime(endHour))
                    }
                }
                moment.commit()
                weatherModel.invalidate()
                weatherModel.commit()
                logDebug("realHour=$hour")
                // This is checked after the season checks, so reaching hour 36 overrides a step 7
                // set on the same tick and starts the final 2000 ms wait.
                if (hour >= endHour) {
                    step = 3
                    stepStartMs = Platform.currentTimeMs()
                }
            }
            3 -> {
                if (stepMs > DebugFlags.timeFactor * 2000) {
                    finish()
                }
            }
        }
        // The finger shows only in autumn and winter, and setChildVisible hides it otherwise.
        val needFinger = season == "autumn" || season == "winter"
        logDebug("trackId=" + season)
        setChildVisible(stage, fingerImage, needFinger)
        if (needFinger) {
            val fingerPan = Vector2()
            // Converts the target's local origin to stage coordinates, then places the finger 60%
            // across and halfway down the target.
            val fingerOffset = fingerTarget.localToGlobal(fingerPan)
            fingerImage.setX(fingerOffset.getValues()[0] + fingerTarget.getWidth() * 0.6f)
            fingerImage.setY(fingerOffset.getValues()[1] + fingerTarget.getHeight() * 0.5f)
            val alpha = if (season ==  "summer") fingerAlphaSummer(sinceStart) else if (season == "autumn") fingerAlphaAutumn(sinceStart) else fingerAlphaWinter(sinceStart)
            fingerImage.setAlpha(alpha)
            // The finger grows as it fades: alpha 1 gives scale 1.5, 0.5 gives 1.8 and 0 gives
            // 2.1.
            fingerImage.setScale((1f + 0.4f * (1f - alpha)) * 1.5f)
        }
        // Only summer fades the overlay, between 3000 and 3400 ms after start. Other seasons keep
        // it fully opaque.
        hostView.getOverlay().setAlpha(if (season == "summer") bgAlphaSummer(sinceStart) else 1f)
    }

    override fun onStop() {
        // Hides the finger so it does not stay on the stage after the controller switches scenes.
        setChildVisible(stage, fingerImage, false)
    }

    /**
     * Looked up again on every access, so it follows whatever swipe target the panel currently
     * holds.
     */
    val fingerTarget: SwipeView get() = hostView.getPanel().getContent().getSwipeTarget()

    /**
     * Creates the finger sprite, pins the global clock and the wind gust sequence, sets the winter
     * flags, and then loads the landscape. The callback reaches the caller only after
     * startSeasonAnimation's weather loads finish.
     */
    override fun loadScene(callback: () -> Unit) {
        val windowModel = window.getModel()
        val model = windowModel.getLocationController()
        val atlas = window.uiAtlas ?: throw IllegalStateException("Required value was null.")

        val fingerImage = atlas.createSprite("finger")
        fingerImage.setPivotX(72f)
        fingerImage.setPivotY(7f)
        fingerImage.setRotation(-0.17453292f)
        this.fingerImage = fingerImage

        stepStartMs = Platform.currentTimeMs()
        started = false

        val locationModel = windowModel.getLocationModel()
        // Shifts the fixed moment back by the main location's time-zone offset in hours, so
        // timeZone 3 subtracts 10,800,000 ms.
        val localTime = (TimeUtils.makeTime(2017, 4, 10, 6, 40, 0) - model.requireMainInfo().timeZone * 3600000L).toLong()
        TimeUtils.setNow(localTime)
        locationModel.clock.setSpeed(1.0)
        landscapeView.context.windGusts.setSequence(particleConfigs)

        // With summer both flags are false and skyMoment stays "summer".
        SceneryFlags.winter = season == "winter"
        VillageLifePart.setWinter(season == "winter")
        val landscapeId = "com.yowindow.village2"
        var skyMoment = "summer"
        if (season == "autumn") skyMoment = "autumn" else if (season == "winter") skyMoment = "winter"
        // A null track keeps the default trackName. Because playEnabled is false, finishLoad skips
        // it anyway and step 0 plays the season track instead.
        loadLandscape(landscapeId, skyMoment, null, {
            startSeasonAnimation(locationModel, callback)
        })
    }

    /**
     * Runs once the landscape content is ready. dayStartMs is read after freezing the moment and
     * is the base for hoursSince and hourToTime. Autumn starts at 13:00 and winter at 19:30, the
     * hours where summer and autumn stop.
     */
    private fun startSeasonAnimation(model: LocationModel, callback: () -> Unit) {
        landscapeView.getView().setTransform(createTransform(if (season == "summer") summerScale else defaultScale))
        landscapeView.getView().getCamera().setEnabled(false)
        model.moment.freeze();
        dayStartMs = model.moment.getDayStartMs()
        if (season != "summer") {
            model.moment.setLocalHour(if (season == "autumn") middayHour else if (season == "winter") eveningHour else eveningHour)
        }
        model.commit();
        // Resets the step machine so a restarted scene begins again from the track.
        step = 0

        val currentName = if (season =="winter") "currentVillagePromoWinter" else "currentVillagePromo"
        val forecastName = if (season =="winter") "forecastVillagePromoWinter" else "forecastVillagePromo"
        loadCurrentAndForecast(currentName, forecastName, callback)

    }

    companion object {
        /**
         * Built once for the class and shared by every instance, and loadScene hands this two-gust
         * array to windGusts as its sequence.
         */
        private val particleConfigs = run {
            val firstConfig = WindGusts.Gust()
            firstConfig.getParams().setCount(6)
            firstConfig.getParams().setBaseSpeed(0.061648816f)
            firstConfig.getParams().direction = 0.55007803f
            firstConfig.getParams().setIntervalMs(105)
            firstConfig.getParams().setStrength(1.1096909f)
            firstConfig.getParams().setVariance(0.4003875f)
            firstConfig.setDurationMs(200)

            val secondConfig = WindGusts.Gust()
            secondConfig.getParams().setStrength(1.6780603f)
            secondConfig.getParams().setCount(4)
            secondConfig.getParams().setBaseSpeed(0f)
            secondConfig.getParams().setTilt(-0.03517902f)
            secondConfig.getParams().direction = -0.35f
            secondConfig.getParams().setIntervalMs(266)
            secondConfig.getParams().setVariance(0.8704902f)
            secondConfig.setDurationMs(2000)

            arrayOf(firstConfig, secondConfig)

        }
    }
}
