/*
 * Runs a landscape character through an endless loop of scripted actions and random idle delays.
 * When an action script finishes, actionFinishListener stores its duration in horseState and
 * starts a DelayScript. When that delay finishes, idleFinishListener stores the delay and calls
 * pickAndRunAction, which draws weighted candidates and runs the first one that canRun accepts for
 * the current season, weather, hour and mood. The public start methods let callers launch one
 * specific action, and most of them first call stopCurrentScript and updateSeason. The
 * transitioning flag is set from outside and sends the loop into idle delays.
 */
package app.grandpa

import app.grandpa.GrandpaSnowman as GrandpaChores
import app.grandpa.TestbedActor as GrandpaStroll
import app.grandpa.GrandpaKite as GrandpaRest
import app.grandpa.GrandpaWalkAroundHouse as GrandpaIdleScene
import app.grandpa.SingleAnimationScene as GrandpaAnimationScene
import app.grandpa.GrandpaDogPlay as GrandpaDogScene
import action.PlayAnimationCommand
import actor2.SpineLandscapeActor
import yo.nativeland.village.horse.ScriptHorseController as GrandpaActorController
import util.NoRepeatRandom
import random.WeightedChooser
import app.math.Interpolation
import mood.Mood
import geometry.DebugFlags
import geometry.Platform
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script
import app.time.TimeUtils
import util.PathUtils
import yo.nativeland.village.PrecipitationChanceController
import app.actor.SeasonalLandscape
import app.grandpa.SingleAnimationScene
import app.actor.SpineWalkActor
import app.actor.RegionTracker as VillageClimate
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

class GameController(private val spineActor: SpineLandscapeActor): ActorController(spineActor) {
	private val landscapeView = spineActor.landscapeView
	private val villageLandscape = landscapeView.landscape as SeasonalLandscape
	/**
	 * Lazy because the landscape's life object is only read when an action, the horse controller
	 * or the chicken flock is needed, not at construction.
	 */
	private val villageScene by lazy { villageLandscape.life }
	/**
	 * Action templates keyed by action name; canRun throws if a candidate's name has no entry
	 * here.
	 */
	private val templates by lazy { PrecipitationChanceController.loadTemplates() }
	/**
	 * Used only by startWorkoutAction to pick a workout mode from randomizer.nextInt(3).
	 */
	private val randomizer = NoRepeatRandom(1)
	/**
	 * Seeded from Platform.current(); it draws idle delay lengths and the GrandpaArtist mode in
	 * pickWeightedAction.
	 */
	private val random = Random(Platform.current())
	/**
	 * Shared mood state: the finish listeners write durations into it, and the pickers read level,
	 * energy, variant, isAlone and isBusy from it.
	 */
	val horseState = Mood(landscapeView)
	/**
	 * Set only through setTransitioning and cleared by stopCurrentScript.
	 */
	private var transitioning = false
	/**
	 * Consulted by updateSeason only outside winter and outside the WEST region.
	 */
	private var seasonOverride: String? = null
	private val seasons = listOf("holiday", "normal")
	/**
	 * Random initial value until the first updateSeason call replaces it.
	 */
	private var season: String = seasons.random()
	private val idleFinishListener = object: Script.ScriptListener {
		override fun onFinish(script: Script) {
			val idleScript = script as DelayScript
			// DelayScript delays are in milliseconds and are stored as seconds, so a 25000 delay
			// records 25.0.
			horseState.setDuration(idleScript.getDelay() / 1000f)
			// Closes the loop: every finished idle delay leads straight to choosing the next
			// action.
			pickAndRunAction()
		}
	}
	/**
	 * Registered on the forecast change event in onStarted so the mood follows forecast changes.
	 */
	private val forecastChangeListener: (Any?) -> Unit = {
		refreshHorseState()
	}
	private val actionFinishListener = object: Script.ScriptListener {
		override fun onFinish(script: Script) {
			val action = script as SpineWalkActor
			horseState.setDuration(action.getDuration())
			// Every finished action is followed by an idle delay, never directly by another
			// action.
			runIdleScript()
		}
	}

	/**
	 * Picks the season key from the model season and the region. For example, winter in WEST gives
	 * "winter_american", winter elsewhere gives "winter2", and a non-winter WEST gives "american".
	 * Any other case uses seasonOverride or else a fresh random pick from seasons, so without an
	 * override the key can change on every call.
	 */
	private fun updateSeason() {
		val weather = villageLandscape.regionTracker.region
		val season = landscapeView.context.model.season.id
		this.season = when {
			season == "winter" -> when {
				weather == VillageClimate.Region.WEST -> "winter_american"
				else -> "winter2"
			}

			else -> when {
				weather == VillageClimate.Region.WEST -> "american"
				else -> seasonOverride ?: seasons.random()
			}
		}
	}

	fun startDiggingAction(style: Int) {
		// The same two steps begin most start methods. They end a pending transition and refresh
		// the season before the action is built, because each action receives this controller.
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaDigging(this, spineActor, this.horseState, style), actionFinishListener)
	}

	/**
	 * Returns FAILED with null when actor is null or canRun rejects the dog scene. Otherwise it
	 * hands the action to beforeRun before running it and returns it with SUCCESS. Because the
	 * action is already started here, pickAndRunAction will not run it again.
	 */
	fun runActionWithCallback(
		actor: SpineLandscapeActor?,
		style: Int,
		beforeRun: (UmbrellaActor) -> Unit
	): Pair<ActionStatus, UmbrellaActor?> {
		if (actor == null) {
			return Pair(ActionStatus.FAILED, null)
		}
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaDogScene(this, spineActor, this.horseState, style)
		if (!canRun(action)) {
			return Pair(ActionStatus.FAILED, null)
		}
		beforeRun(action)
		runScript(action, actionFinishListener)
		return Pair(ActionStatus.SUCCESS, action)
	}

	/**
	 * Ignored while transitioning and, unlike most start methods, does not call stopCurrentScript.
	 */
	fun startSingleAction() {
		if (transitioning) {
			return
		}
		this.updateSeason()
		// At mood level 0 the mode is 3 or 0, decided by normalized energy against 0.5. At other
		// levels it is 5 at night and 4 by day.
		val action: UmbrellaActor = if (horseState.getLevel() == 0) {
			if (Interpolation.normalize(horseState.energy, 0.1f, 0.0f) > 0.5f) {
				GrandpaSingleActionScene(this, spineActor, 3)
			} else {
				GrandpaSingleActionScene(this, spineActor, 0)
			}
		} else if (landscapeView.context.daylight.isNight()) {
			GrandpaSingleActionScene(this, spineActor, 5)
		} else {
			GrandpaSingleActionScene(this, spineActor, 4)
		}
		// At level 0 energy is reset to 0.05. Otherwise it drops by 0.1 but never below 0.05, so
		// 0.3 becomes 0.2 and 0.12 becomes 0.05.
		if (horseState.getLevel() == 0) {
			horseState.energy = 0.05f
		} else {
			horseState.energy = max(0.05f, horseState.energy - 0.1f)
		}
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startSeasonalAction(style: Int = 0) {
		// Only the action half of the pair is used; createSeasonalAction always reports SUCCESS.
		runAction(createSeasonalAction(style).second)
	}

	fun startIceSkatingAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(IceSkatingScene(this, spineActor, this.horseState, style), actionFinishListener)
	}

	/**
	 * Generic entry for a script built elsewhere; it still ends with actionFinishListener, so the
	 * idle loop continues afterwards.
	 */
	fun runAction(script: Script) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(script, actionFinishListener)
	}

	fun startRestAction(style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaRest(this, spineActor, style), actionFinishListener)
	}

	fun startMowerAction(style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(MowerActor(this, spineActor, this.horseState, style), actionFinishListener)
	}

	fun startMushroomAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(PluckMushroomActor(this, spineActor, this.horseState, style), actionFinishListener)
	}

	fun startPigPursuitAction() {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaPigPursuit(this, spineActor), actionFinishListener)
	}

	fun startSleddingAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaSledding(this, spineActor, this.horseState, style), actionFinishListener)
	}

	fun startShamanAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaShamanScene(this, spineActor, this.horseState, style), actionFinishListener)
	}

	/**
	 * Unlike the other start methods, this does not call stopCurrentScript first.
	 */
	fun startAnimationAction(animation: String, style: Int = 0) {
		this.updateSeason()
		runScript(GrandpaAnimationScene(this, spineActor, animation, style), actionFinishListener)
	}

	/**
	 * True only while a DelayScript started by runIdleScript is current and running, and never
	 * during a transition.
	 */
	fun isIdling(): Boolean {
		if (transitioning) {
			return false
		}
		val script = currentScript ?: return false
		return script is DelayScript && script.isRunning
	}

	fun startSkiAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaSki(this, spineActor, this.horseState, style), actionFinishListener)
	}

	/**
	 * Same contract as runActionWithCallback, but with GrandpaStroll and no actor check.
	 */
	fun runCheckedAction(style: Int, beforeRun: (UmbrellaActor) -> Unit): Pair<ActionStatus, UmbrellaActor?> {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaStroll(this, spineActor, this.horseState, style)
		if (!canRun(action)) {
			return Pair(ActionStatus.FAILED, null)
		}
		beforeRun(action)
		runScript(action, actionFinishListener)
		return Pair(ActionStatus.SUCCESS, action)
	}

	fun startSunbatheAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaSunbathe(this, spineActor, style), actionFinishListener)
	}

	/**
	 * alternate is passed straight to GrandpaSwimming; pickWeightedAction uses false for case 2
	 * and true for case 3.
	 */
	fun startSwimmingAction(alternate: Boolean, style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaSwimming(this, spineActor, alternate, this.horseState, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startChoresAction(style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaChores(this, spineActor, this.horseState, style), actionFinishListener)
	}

	fun startIdleSceneAction() {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaIdleScene(this, spineActor)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startWellAction(style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaWell(this, spineActor, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startWanderAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaWander(this, spineActor, this.horseState, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startWoodcutterAction(style: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaWoodcutter(this, spineActor, this.horseState, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startWorkoutAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		// One of three workout modes, whereas startFixedWorkoutAction always uses mode 2.
		val mode = randomizer.nextInt(3)
		val action = GrandpaWorkoutScene(this, spineActor, mode, this.horseState, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startFixedWorkoutAction(style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		val action = GrandpaWorkoutScene(this, spineActor, 2, this.horseState, style)
		action.setVariant(horseState.getVariant())
		runScript(action, actionFinishListener)
	}

	fun startEatAction(mode: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaAppleTree(this, spineActor, this.horseState, mode), actionFinishListener)
	}

	/**
	 * Builds GrandpaArtist with the given mode and variant; no horseState is passed.
	 */
	fun startWalkAction(mode: Int, variant: Int = 0) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaArtist(this, spineActor, mode, variant), actionFinishListener)
	}

	fun startWorkAction(mode: Int, style: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		runScript(GrandpaBench(this, spineActor, mode, this.horseState, style), actionFinishListener)
	}

	fun startDrinkingAction(mode: Int) {
		this.stopCurrentScript()
		this.updateSeason()
		this.runScript(GrandpaCoffee(this, spineActor, this.horseState, mode), actionFinishListener)
	}

	/**
	 * Checks a candidate against its template in order: season id in template.seasons, then the
	 * conditions season name in clouds (an empty list accepts all), then base weather in the temp
	 * range, then effective weather in the waterTemp range. It then requires the hour in
	 * template.hour and no full mood, precipitation or overcast unless the matching ignore flag is
	 * set. An unset weather value passes its range check, and the first failure returns false.
	 */
	private fun canRun(action: UmbrellaActor): Boolean {
		val template = templates[action.getName()] ?: throw IllegalStateException("Required value was null.")
		// Rebuilt as closed ranges, so both ends count: with temp 0..25 a base weather of 25
		// passes and 26 fails.
		val randomness = template.temp.first..template.temp.last
		val waterTempRange = template.waterTemp.first..template.waterTemp.last
		val forecast = landscapeView.context.getForecast()
		val hourOfDay = TimeUtils.hourOf(landscapeView.context.clock.getTime())
		val landscapeForecast = landscapeView.context.getForecast()
		val seasonName = landscapeForecast.conditions.seasonName.value()
		val precipitation = landscapeForecast.conditions.precipitation
		// The detailed weather wins when set; otherwise the base weather is tested against
		// waterTemp as well.
		val forecastWeather = if (forecast.details.weather.isSet()) forecast.details.weather else forecast.baseWeather
		val tempMatch = template.seasons.contains(landscapeView.context.model.season.id)
		val clouds = template.clouds
		if (tempMatch) {
			if (clouds.isEmpty() || clouds.contains(seasonName)) {
				if (!forecast.baseWeather.isSet() || randomness.contains(forecast.baseWeather.value())) {
					if (!forecastWeather.isSet() || waterTempRange.contains(forecastWeather.value())) {
						if (hourOfDay in template.hour
							&& (template.ignoreSleep || !this.horseState.isFull())
							&& (template.ignorePrecip || !precipitation.isOn())
							&& (template.ignoreOvercast || !landscapeForecast.conditions.isOvercast())
						) {
							return true
						}
					}
				}
			}
		}
		return false
	}

	private fun stopCurrentScript() {
		// Acts only during a transition; outside one, the running script is left to be replaced by
		// runScript.
		if (!this.isTransitioning()) {
			return
		}
		currentScript?.cancel()
		this.currentScript = null
		transitioning = false
		// A hard cast, so a horse script of any other type throws ClassCastException here, unlike
		// the safe cast in getHorseScript.
		val controller = villageScene.horseActor.getScript() as GrandpaActorController
		controller.resume()
	}

	/**
	 * False while the ticker is paused, or when no root child named "chicken" is a
	 * SpineLandscapeActor. Otherwise it reports whether that actor's spine is loaded.
	 */
	private fun isChickenLoaded(): Boolean {
		if (this.isPaused()) {
			return false
		}
		val container = this.getRootContainer()
		val chickenHash = PathUtils.nameHash("chicken")
		val villActor = container.children.firstOrNull { it.nameHash == chickenHash } as? SpineLandscapeActor
			?: return false
		return villActor.spine.isLoaded()
	}

	private fun getHorseScript() = villageScene.horseActor.getScript() as? GrandpaActorController
	fun isTransitioning() = transitioning
	private fun getRootContainer() = villageScene.getContainer()
	private fun isPaused() = spineActor.context.ticker.isPaused()
	private fun getVillageActor() = villageScene.dogActor

	/**
	 * Returns FAILED if the horse script is missing, of another type, or already requested.
	 * Otherwise it marks it requested and returns SUCCESS with no action, which pickAndRunAction
	 * treats as handled without starting anything.
	 */
	private fun tryStartScript(): Pair<ActionStatus, UmbrellaActor?> {
		val horseScript = getHorseScript() ?: return Pair(ActionStatus.FAILED, null)
		if (horseScript.isRequested()) {
			return Pair(ActionStatus.FAILED, null)
		}
		horseScript.setRequested(true)
		return Pair(ActionStatus.SUCCESS, null)
	}

	/**
	 * Counts chickens per state2 value and reacts to the most common one. Ties go to the state
	 * seen first, because maxByOrNull keeps the first maximum in LinkedHashMap insertion order.
	 * States 25, 3, 25 give 25 with count 2 and a single action with mode 1. An empty flock gives
	 * FAILED.
	 */
	private fun chooseBestAction(): Pair<ActionStatus, UmbrellaActor?> {
		if (!this.isChickenLoaded()) {
			return Pair(ActionStatus.FAILED, null)
		}
		val actionById = LinkedHashMap<Int, Int>()
		villageScene.chickenFlock.forEachChicken {
			val actionId = it.state2
			actionById[actionId] = (actionById[actionId] ?: 0) + 1
		}
		val bestAction = actionById.maxByOrNull { it.value } ?: return Pair(
			ActionStatus.FAILED,
			null
		)

		return if (bestAction.key == 25) {
			Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, this.spineActor, 1))
		} else {
			Pair(ActionStatus.SUCCESS, GrandpaBenchChicken(this, this.spineActor, this.horseState))
		}
	}

	/**
	 * Winter gives GrandpaFishingScene and any other season gives FishingActor, so the result is
	 * never FAILED.
	 */
	fun createSeasonalAction(type: Int = 0): Pair<ActionStatus, UmbrellaActor> {
		return if (this.landscapeView.context.model.season.id == "winter") {
			Pair(ActionStatus.SUCCESS, GrandpaFishingScene(this, this.spineActor, type))
		} else {
			Pair(ActionStatus.SUCCESS, FishingActor(this, this.spineActor, type))
		}
	}

	fun pickAndRunAction() {
		// Stops the loop entirely; no idle delay is scheduled, so nothing restarts it until a
		// start method or runIdleScript is called.
		if (isCancelled || !isRunning || DebugFlags.suppressActions) {
			return
		}
		if (transitioning) {
			runIdleScript()
			return
		}
		this.updateSeason()
		// Try up to 64 candidates before falling back to an idle delay
		var attempts = 64
		// The postfix decrement tests the old value, so the body runs at most 64 times. FAILED
		// results with no action also use up an attempt.
		while (attempts-- > 0) {
			val result = pickNextAction()
			val action = result.second
			if (action == null) {
				// Only tryStartScript returns SUCCESS with no action; a FAILED with no action
				// simply tries another candidate.
				if (result.first == ActionStatus.SUCCESS) {
					return
				}
			} else {
				if (canRun(action)) {
					// Actions started through runActionWithCallback or runCheckedAction are
					// already started (and may have ended) by the time they get here, so they
					// are not run a second time.
					if (!action.isStarted) {
						action.setVariant(horseState.getVariant())
						runScript(action, actionFinishListener)
					}
					return
				}
				// Rejected candidates that are already running are cancelled before the next
				// attempt.
				if (action.isRunning) {
					action.cancel()
				}
			}
		}
		// Reached only when all 64 attempts are rejected.
		runIdleScript()
	}

	fun runIdleScript() {
		if (!isCancelled && isRunning) {
			// Mode 4 uses STATIC_IDLE_DELAY_RANGE. Other modes use IDLE_DELAY_RANGE, which is 8000
			// or 8001 in debug builds because nextInt(IntRange) includes both ends.
			val delay = if (landscapeView.context.mode == 4) {
				random.nextInt(STATIC_IDLE_DELAY_RANGE)
			} else {
				random.nextInt(IDLE_DELAY_RANGE)
			}
			val idleScript = DelayScript(delay)
			// The stage ticker drives the delay, so the delay's progress depends on that ticker.
			idleScript.setTicker(landscapeView.stage.ticker)
			runScript(idleScript, idleFinishListener)
		}
	}

	private fun pickNextAction(): Pair<ActionStatus, UmbrellaActor?> {
		// Mood level 0 limits the choice to two single-action modes; any other level uses the full
		// weighted table.
		return if (this.horseState.getLevel() == 0) {
			pickRandomBasicAction()
		} else {
			pickWeightedAction()
		}
	}

	private fun pickRandomBasicAction(): Pair<ActionStatus, UmbrellaActor?> {
		// Two equal weights choose between single-action mode 0 and mode 3.
		val action = when (WeightedChooser(arrayOf(Pair(1.0f, 0), Pair(1.0f, 1))).choose()) {
			0 -> Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, this.spineActor, 0))
			1 -> Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, this.spineActor, 3))
			else -> throw Exception("Unknown action")
		}
		return action
	}

	private fun pickWeightedAction(): Pair<ActionStatus, UmbrellaActor?> {
		var isAlone: Boolean = this.horseState.isAlone()
		var isBusy: Boolean = this.horseState.isBusy()
		// Index 23 (chooseBestAction) weighs 100 out of a total of 126.5 when neither busy nor
		// alone. Busy raises index 11 from 1 to 9, and alone raises index 20 from 0.1 to 9. Index
		// 10 stays at 0.4.
		val weights = arrayOf<Pair<Float, Int>>(
			Pair(1f, 0),
			Pair(1f, 1),
			Pair(1f, 2),
			Pair(1f, 3),
			Pair(1f, 4),
			Pair(1f, 5),
			Pair(1f, 6),
			Pair(1f, 7),
			Pair(1f, 8),
			Pair(1f, 9),
			Pair(0.4f, 10),
			Pair(if (isBusy) 9f else 1f, 11),
			Pair(1f, 12),
			Pair(1f, 13),
			Pair(1f, 14),
			Pair(1f, 15),
			Pair(1f, 16),
			Pair(1f, 17),
			Pair(1f, 18),
			Pair(1f, 19),
			Pair(if (isAlone) 9f else 0.1f, 20),
			Pair(1f, 21),
			Pair(1f, 22),
			Pair(100f, 23),
			Pair(1f, 24),
			Pair(1f, 25),
			Pair(1f, 26),
			Pair(1f, 27),
			Pair(1f, 28)
		)
		// Choose a random action based on the weights
		val action = WeightedChooser(weights).choose()
		when (action) {
			0 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaWorkoutScene(this, this.spineActor, 0, horseState)
				)
			}

			1 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaWorkoutScene(this, this.spineActor, 1, horseState)
				)
			}

			2 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaSwimming(this, this.spineActor, false, horseState)
				)
			}

			3 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaSwimming(this, this.spineActor, true, horseState)
				)
			}

			4 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaWell(this, this.spineActor, 0))
			}

			5 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaWoodcutter(this, this.spineActor, horseState)
				)
			}

			6 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaWander(this, this.spineActor, horseState))
			}

			7 -> {
				// This case and case 19 start their action immediately and return it with SUCCESS,
				// or return FAILED when canRun rejects it.
				return runActionWithCallback(getVillageActor(), 0) { it.setVariant(this@GameController.horseState.getVariant()) }
			}

			8 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaSunbathe(this, this.spineActor, 0))
			}

			9 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaDigging(this, this.spineActor, horseState)
				)
			}

			10 -> {
				return Pair(
					ActionStatus.SUCCESS,
					PluckMushroomActor(this, this.spineActor, horseState)
				)
			}

			11 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaBench(this, this.spineActor, 0, horseState)
				)
			}

			12 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaShamanScene(this, this.spineActor, horseState)
				)
			}

			13 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaAppleTree(this, this.spineActor, horseState)
				)
			}

			14 -> {
				return Pair(ActionStatus.SUCCESS, MowerActor(this, this.spineActor, horseState))
			}

			15 -> {
				// random.nextInt(2) gives mode 0 or 1.
				return Pair(ActionStatus.SUCCESS, GrandpaArtist(this, this.spineActor, random.nextInt(2)))
			}

			16 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaSledding(this, this.spineActor, horseState)
				)
			}

			17 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaSki(this, this.spineActor, horseState))
			}

			18 -> {
				return Pair(
					ActionStatus.SUCCESS,
					IceSkatingScene(this, this.spineActor, horseState)
				)
			}

			19 -> {
				return runCheckedAction(0) { it.setVariant(this@GameController.horseState.getVariant()) }
			}

			20 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaCoffee(this, this.spineActor, horseState))
			}

			21 -> {
				// May return SUCCESS with no action, which ends pickAndRunAction without running a
				// script.
				return tryStartScript()
			}

			22 -> {
				return Pair(ActionStatus.SUCCESS, GrandpaPigPursuit(this, this.spineActor))
			}

			23 -> {
				// The heaviest weight in the table, so the chicken-driven choice dominates; it
				// returns FAILED while the chicken actor is not loaded.
				return chooseBestAction()
			}

			24 -> {
				return createSeasonalAction()
			}

			25 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaWorkoutScene(this, this.spineActor, 2, horseState)
				)
			}

			26 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaBench(this, this.spineActor, 3, horseState)
				)
			}

			27 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaBench(this, this.spineActor, 1, horseState)
				)
			}

			28 -> {
				return Pair(
					ActionStatus.SUCCESS,
					GrandpaBench(this, this.spineActor, 2, horseState)
				)
			}

			else -> throw Exception("Unknown action")
		}
	}

	private fun refreshHorseState() {
		horseState.update()
	}

	/**
	 * Takes effect at the next updateSeason, and only outside winter and outside WEST; null
	 * restores the random pick.
	 */
	fun setSeasonOverride(seasonOverride: String?) {
		this.seasonOverride = seasonOverride
	}

	fun getSeason(): String {
		return this.season
	}

	/**
	 * While true, pickAndRunAction only schedules idle delays, startSingleAction does nothing and
	 * isIdling reports false; stopCurrentScript clears it.
	 */
	fun setTransitioning(transitioning: Boolean) {
		this.transitioning = transitioning
	}

	fun getActiveScript(): Script? {
		return currentScript
	}

	override fun onActivate() {
		super.onActivate()
		// This passes the same listener instance that onStarted adds.
		landscapeView.context.getForecast().changeEvent.remove(forecastChangeListener)
	}

	/**
	 * Removing before adding keeps a single registration if onStarted runs again. The mood is
	 * refreshed before the first pick so that the pick reads current values.
	 */
	override fun onStarted() {
		landscapeView.context.getForecast().changeEvent.remove(forecastChangeListener)
		landscapeView.context.getForecast().changeEvent.add(forecastChangeListener)
		this.refreshHorseState()
		// Mode 4 and debug builds start with an idle delay instead of an action
		if (landscapeView.context.mode != 4 && !DebugFlags.isDebug) {
			this.pickAndRunAction()
		} else {
			this.runIdleScript()
		}
		super.onStarted()
	}

	/**
	 * False while idling or when the current script is not an UmbrellaActor. Otherwise it is true
	 * when the current command type is one of the listed GrandpaSingleActionScene actions,
	 * PlayAnimationCommand, or HandHeadActor.HomeOutAction.
	 */
	fun isNonInterruptible(): Boolean {
		if (this.isIdling()) {
			return false
		}
		val script = currentScript ?: return false
		val action = script as? UmbrellaActor ?: return false
		if (action is GrandpaSingleActionScene) {
			val actions = listOf(
				GrandpaSingleActionScene.GunAction::class,
				GrandpaSingleActionScene.PeepOutAction::class,
				GrandpaSingleActionScene.PeepOutCandleAction::class
			)
			if (actions.contains(action.currentCmdType)) {
				return true
			}
		}
		val sceneActions =
			listOf(PlayAnimationCommand::class, app.actor.HandHeadActor.HomeOutAction::class)
		return sceneActions.contains(action.currentCmdType)
	}

	companion object {
		/**
		 * Delays are in milliseconds, matching the division by 1000 in idleFinishListener.
		 */
		private val IDLE_DELAY_RANGE = if (DebugFlags.isDebug) 8000..8001 else 20000..30000
		private val STATIC_IDLE_DELAY_RANGE = 20000..30000
	}

	/**
	 * SUCCESS may come with no action, as from tryStartScript; FAILED always comes with null.
	 */
	enum class ActionStatus {
		SUCCESS,
		FAILED
	}
}
