/*
 * Drives the grandma's idle life near the milk bowl as a loop of scripts. Each script started here
 * finishes into a random idle pause. The pause then calls chooseNextAction. That method takes the
 * bowl out, takes it back in, or starts a random mood that passes its weather and time conditions.
 * The bowl's take-out time is saved in the landscape info, so enter() can show the bowl again
 * within the 900000 ms window. The public run methods let outside code start a specific behavior,
 * and it rejoins the same loop once it finishes.
 */
package app.cow

import actor2.SpineLandscapeActor
import app.landscape.download.LandscapeView
import mood.Mood
import script.DelayScript
import script.Script
import app.time.TimeUtils
import geometry.DebugFlags
import geometry.Platform
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.gl.actor.ActorController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.nativeland.village.PrecipitationChanceController
import app.actor.RegionTracker
import app.actor.YoScriptCondition as ScriptCondition
import app.actor.SeasonalLandscape as VillageLandscape
import app.actor.VillageLifePart

class MilkBowlController(private val spineActor: SpineLandscapeActor) : ActorController(spineActor) {
    private val landscapeView: LandscapeView = spineActor.landscapeView
    private val villageLandscape: VillageLandscape = landscapeView.landscape as VillageLandscape
    /**
     * Resolved lazily to the landscape's life part; its ambientController is what shows the bowl
     * and reports whether it is attached.
     */
    private val villageState by lazy { createVillageState(this) }
    /**
     * Stays "russian" until updateRegion first runs; only this class can change it.
     */
    var region: String = "russian"
        private set
    /** The grandma's skin: the region, or "winter". */
    val skinName: String
        get() = region
    /**
     * Used only for its isSleeping check in canRunMood.
     */
    private val bowlHelper = Mood(landscapeView)
    /**
     * Created on first use with a platform seed; one generator serves the idle length, the
     * take-out chance and the mood choice.
     */
    private val moodRandom by lazy(::createMoodRandom)
    /**
     * Fires when an idle DelayScript ends and closes the loop back into choosing the next action.
     */
    private val nextStepListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            chooseNextAction()
        }
    }
    /**
     * Attached to every non-delay script, so each behavior is followed by an idle pause rather
     * than another behavior directly.
     */
    private val finishListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            scheduleIdle()
        }
    }
    /**
     * True only while the bench script is in BenchAction or the coffee script is in
     * CoffeeAction.
     */
    val isBowlMood: Boolean
        get() {
            val script = currentScript
            if (script is GrandmaBenchBehavior) {
                return listOf(
                    GrandmaBenchBehavior.BenchAction::class
                ).contains(script.currentActionClass())
            }
            return if (script is GrandmaCoffeeBehavior) {
                return listOf(GrandmaCoffeeBehavior.CoffeeAction::class).contains(script.currentActionClass())
            } else false
        }
    private val landscapeInfo: LandscapeInfo
        get() = villageLandscape.landscapeInfo()

    /**
     * afterRun is called inside the load callback right after the bench script starts, not when it
     * finishes.
     */
    fun runMoodThen(i: Int, afterRun: () -> Unit) {
        spineActor.loadAndRun {
            updateRegion()
            runScript(GrandmaBenchBehavior(this, spineActor, 0, i), finishListener)
            afterRun.invoke()
        }
    }

    fun runWithMood(milkLevel: Int) {
        spineActor.loadAndRun {
            updateRegion()
            runScript(GrandmaCoffeeBehavior(this, spineActor, milkLevel), finishListener)
        }
    }

    /**
     * Unlike the other entry points, this runs the script immediately without waiting for the
     * actor to load.
     */
    fun playScript(script: Script) {
        updateRegion()
        runScript(script, finishListener)
    }

    fun runStandMood(i: Int) {
        spineActor.loadAndRun {
            updateRegion()
            runScript(MilkingCow(this, spineActor, i), finishListener)
        }
    }

    /**
     * Skips updateRegion because its only caller, chooseNextAction, has already refreshed the
     * region.
     */
    private fun runOnActor(script: Script) {
        spineActor.loadAndRun {
            runScript(script, finishListener)
        }
    }

    /**
     * Does nothing once disposed or not started, which is what ends the loop.
     */
    private fun scheduleIdle() {
        if (isDisposed || !isStarted) return
        // nextInt with an IntRange includes both ends, so outside debug the pause is between 20000
        // and 30000 ms.
        val idleMs = moodRandom.nextInt(MOOD_RANGE)
        val delay = DelayScript(idleMs)
        // The pause inherits the landscape's playback speed, so a faster view shortens the real
        // wait.
        delay.speed = landscapeView.speed
        runScript(delay, nextStepListener)
    }

    /**
     * The winter season takes priority over the tracked region. A WEST region maps to "american",
     * and anything else to "russian".
     */
    private fun updateRegion() {
        val seasonId = landscapeView.context.model.season.id
        region = when {
            seasonId == "winter" -> "winter"
            villageLandscape.regionTracker.region == RegionTracker.Region.WEST -> "american"
            else -> "russian"
        }
    }

    /**
     * If the bowl was taken out 600000 ms ago, the difference is within 900000 ms, so the bowl is
     * shown again before the idle loop starts.
     */
    override fun enter() {
        val takeoutTimestamp = landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp")
        // The bowl stays out for 15 minutes after it was taken out
        if (TimeUtils.now() - takeoutTimestamp <= 900000L) {
            villageState.ambientController.showBowl()
        }
        scheduleIdle()
        super.enter()
    }

    /**
     * Looks up the condition registered for the mood's actorId and rejects the mood at the first
     * check that fails.
     */
    private fun canRunMood(mood: GrandmaCowBase): Boolean {
        // A mood without a registered condition throws instead of being skipped.
        val condition = PrecipitationChanceController.getConditions()[mood.actorId] as ScriptCondition?
            ?: throw IllegalStateException("Required value was null.")
        val allowedTemp = condition.temp.first..condition.temp.last
        val allowedWaterTemp = condition.waterTemp.first..condition.waterTemp.last
        val model = landscapeView.context.model
        val forecast = model.getForecast()
        val weather = forecast.weather
        val precipitation = weather.precipitation
        val cloudName = weather.clouds.getValue()
        val hour = TimeUtils.hourOf(model.clock.getTime())
        // If no water temperature is set, the air temperature is checked against the water range
        // instead.
        val activeWaterTemp = if (forecast.water.temperature.isSet()) forecast.water.temperature else forecast.temperature
        val conditionSeasons = condition.seasons
        if (!conditionSeasons.contains(model.season.id)) return false
        // An empty cloud list accepts any cloud state.
        if (!condition.clouds.isEmpty() && !condition.clouds.contains(cloudName)) return false
        // An unset temperature skips this check rather than rejecting the mood.
        if (forecast.temperature.isSet() && !allowedTemp.contains(forecast.temperature.getValue())) return false
        if (activeWaterTemp.isSet() && !allowedWaterTemp.contains(activeWaterTemp.getValue())) return false
        // Both ends of the hour range are allowed, so with 8..20 the hours 8 and 20 pass and 21
        // fails.
        if (hour > condition.hour.last || condition.hour.first > hour) return false
        if (!condition.ignoreSleep && bowlHelper.isSleeping()) return false
        if (!condition.ignorePrecip && precipitation.isPrecipitating()) return false
        if (!condition.ignoreOvercast && weather.isOvercast()) return false
        return true
    }

    /**
     * nextInt(4) yields 0 to 3 with equal odds, so the else branch cannot be reached.
     */
    private fun createRandomMood(): GrandmaCowBase {
        return when (moodRandom.nextInt(4)) {
            0 -> GrandmaWanderBehavior(this, spineActor)
            1 -> MilkingCow(this, spineActor, 0)
            2 -> GrandmaBenchBehavior(this, spineActor, 0)
            3 -> GrandmaCoffeeBehavior(this, spineActor)
            else -> throw Exception("Unknown mood")
        }
    }

    /**
     * The bowl rules run before any mood. An absent bowl has a 1 in 5 chance of being taken out,
     * and a bowl older than 900000 ms is taken in.
     */
    fun chooseNextAction() {
        if (isDisposed || !isStarted) return
        updateRegion()
        val now = TimeUtils.now()
        val isBowlOut = villageState.ambientController.isAttached()
        if (!isBowlOut && moodRandom.nextInt(5) == 0) {
            // The time is recorded before the script runs, so the take-in check and enter()
            // measure from the moment it was chosen.
            landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            runOnActor(MilkBowlServeScript("take_out", this, spineActor))
            return
        }
        if (isBowlOut && now - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000L) {
            runOnActor(MilkBowlServeScript("take_in", this, spineActor))
            return
        }
        // Try a limited number of random moods before falling back to an idle pause
        for (attempt in 1..64) {
            val candidate = createRandomMood()
            if (canRunMood(candidate)) {
                runOnActor(candidate)
                return
            }
            // A rejected candidate that is somehow running is cancelled so it does not keep
            // playing alongside the next choice.
            if (candidate.isRunning) {
                candidate.cancel()
            }
        }
        // After 64 rejections, for example when no condition fits the current weather, the
        // controller waits one more idle pause and tries again.
        scheduleIdle()
    }

    companion object {
        // Idle pause between moods in milliseconds, shortened when debugging
        private val MOOD_RANGE: IntRange = if (DebugFlags.enabled) IntRange(10000, 10001) else IntRange(20000, 30000)

        private fun createVillageState(controller: MilkBowlController): VillageLifePart {
            return controller.villageLandscape.life
        }

        /**
         * Seeded from the platform instead of a fixed value, so each run picks a different
         * sequence of moods.
         */
        private fun createMoodRandom(): Random {
            return Random(Platform.randomSeed())
        }
    }
}
