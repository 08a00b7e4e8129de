/*
 * Runs a village landscape's living layer: createTasks loads the fixed spine objects (door, well,
 * stump, tree, tree overlay and, when recent, the snowman), and doAfterAttach then builds the
 * animated actors through VillageActorFactory, starts their scripts and subscribes to context, sky
 * and weather changes. Sky changes turn wind speed into tree sway and a seasonal storm overlay,
 * and weather changes schedule or cancel a delayed "rain" event on effectManager. doDetach undoes
 * the attach work, and doDispose frees the loaded spines and the native spine manager that doInit
 * created. The load tasks must finish before attach, because attach throws if the door, well,
 * stump, tree or tree-overlay spine is null.
 */
package app.actor

import app.actor.SeasonalLandscape as VillageLandscape
import app.actor.RegionTracker as RegionInfo
import actor2.SpineLandscapeActor
import app.chicken.ChickenFlock
import event.EventDispatcher
import app.json.upload.JsonHelper
import app.landscape.download.LandscapeComponent
import app.math.Color
import app.math.Interpolation
import app.math.Vector2
import audio.SoundPool2
import audio.SoundPoolFactory
import app.spine.SpineEngine
import app.vector.Route
import app.village.ActorOffsetProvider
import app.village.DoorController
import kotlin.random.Random
import geometry.AlignMath
import geometry.DebugFlags
import geometry.FloatMath
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorHelper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import cat.actor.CatScheduler as ScriptCatController
import dordalia.CowSpawner as ScriptCowController
import app.dog.ScheduledScriptActor as ScriptDogController
import app.cow.MilkBowlServeScript
import app.cow.MilkBowlController as ScriptGrandmaController
import app.grandpa.GrandpaWalkAroundHouse as GrandpaActionScript
import app.grandpa.GameController as ScriptGrandpaController
import yo.nativeland.village.horse.ScriptHorseController
import village.vehicle.TractorSpawner as ScriptTractorController

class VillageLifePart(landscape: VillageLandscape, path: String) : LandscapeComponent(landscape, path) {
    var isSeasonal = false
    /**
     * Handle of the native spine manager: created in doInit, destroyed in doDispose and then reset
     * to 0.
     */
    var spineManagerId: Long = 0L
        private set
    /**
     * The lateinit actors are assigned only in doAfterAttach, so reading one before the first
     * attach throws UninitializedPropertyAccessException.
     */
    lateinit var grandpaActor: SpineLandscapeActor
    lateinit var dogActor: SpineLandscapeActor
    lateinit var catActor: SpineLandscapeActor
    lateinit var horseActor: SpineLandscapeActor
    lateinit var cowActor: SpineLandscapeActor
    lateinit var pigActor: SpineLandscapeActor
    lateinit var treeActor: SpineLandscapeActor
    private lateinit var tractorActor: SpineLandscapeActor
    lateinit var grandmaActor: SpineLandscapeActor
    /**
     * The factory is handed this part and builds every actor and fixed prop that doAfterAttach
     * places.
     */
    val actorFactory = VillageActorFactory(this)
    /**
     * Holds the delayed "rain" event scheduled by onWeatherChange; doDetach stops and clears it so
     * nothing fires after detach.
     */
    val effectManager = EventDispatcher()
    var ambientController = GrandmaBowl(this)
        private set
    /**
     * Created on first access, which is normally doInit; doDispose disposes it and applyPauseState
     * toggles its playback.
     */
    val snowFx: SoundPool2 by lazy {
        SoundPoolFactory.create(getSoundManager())
    }
    /**
     * Source of the walk graph behind spineState; doAfterAttach and refreshHelper rebuild its
     * debug view.
     */
    private val landscapeHelper = NavGraphDebug(landscape)
    /**
     * Walk-graph node ids scanned in this order by findNearestSpot, so when two spots are equally
     * far the later one in the list wins.
     */
    val chickenSpots: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)
    val birdSpots: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Name of the storm animation now set on track 0 of the tree overlay; empty means none is
     * playing. It lets onSkyChange skip restarting an animation that is already running.
     */
    private var currentStormAnim = ""
    /**
     * These spine references are filled by the load tasks, unhooked from their actors in doDetach
     * and disposed in doDispose.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    private var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: ActorOffsetProvider
    /**
     * Index into nakedSkins; it starts at 0, so the first click moves to entry 1.
     */
    private var skinIndex = 0
    private var horseColorIndex = 0
    private var grandmaSkinIndex = 0
    /**
     * Lazy, so the region is read once, on the first click, and the list stays fixed afterwards
     * even if the region changes.
     */
    private val nakedSkins: List<String> by lazy {
        if (landscape.regionTracker.region == RegionInfo.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }
    private val grandmaSkins: List<String> by lazy {
        if (landscape.regionTracker.region == RegionInfo.Region.WEST) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }

    // Cycles the grandpa through his skins
    val skinCycleListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            // The actors are lateinit and only meaningful while attached, so clicks outside that
            // window do nothing.
            if (!this@VillageLifePart.isAttached) {
                return
            }
            // Increment, then wrap. With the five-entry western list, clicks give indices 1, 2, 3,
            // 4, 0, 1 and so on.
            this@VillageLifePart.skinIndex++
            this@VillageLifePart.skinIndex %= this@VillageLifePart.nakedSkins.size
            this@VillageLifePart.grandpaActor.spine.getSkeleton().setSkin(this@VillageLifePart.nakedSkins.get(this@VillageLifePart.skinIndex))
            // Resetting to the setup pose makes the slots show the new skin's attachments and not
            // keep those of the old one.
            this@VillageLifePart.grandpaActor.spine.getSkeleton().setToSetupPose()
        }
    }

    // Cycles the grandma through her skins
    val grandmaSkinListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!this@VillageLifePart.isAttached) {
                return
            }
            this@VillageLifePart.grandmaSkinIndex++
            this@VillageLifePart.grandmaSkinIndex %= this@VillageLifePart.grandmaSkins.size
            this@VillageLifePart.grandmaActor.spine.getSkeleton().setSkin(this@VillageLifePart.grandmaSkins.get(this@VillageLifePart.grandmaSkinIndex))
            this@VillageLifePart.grandmaActor.spine.getSkeleton().setToSetupPose()
        }
    }

    // Cycles the horse through its colors
    val horseColorListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            if (!this@VillageLifePart.isAttached) {
                return
            }
            val horse = this@VillageLifePart.horseActor.spine
            // The value before the increment picks the skin, so the first click gives "white",
            // then grey, brown and black, then white again.
            val tmp = this@VillageLifePart.horseColorIndex++
            when (tmp % 4) {
                0 -> {
                    horse.getSkeleton().setSkin("white")
                }
                1 -> {
                    horse.getSkeleton().setSkin("grey")
                }
                2 -> {
                    horse.getSkeleton().setSkin("brown")
                }
                3 -> {
                    horse.getSkeleton().setSkin("black")
                }
            }
            horse.getSkeleton().setToSetupPose()
        }
    }
    val landscapeAnimator = SeasonalTrackController(this)

    /**
     * Recomputed on every read from the current season: one tint in winter and a different one in
     * every other season.
     */
    val winterTint: Color
        get() {
            if (getView().getContext().model.season.id == "winter") {
                return Color(0.0f, 0.0f, 0.5019608f, 0.13725491f)
            }
            return Color(0.0f, 0.0f, 0.0f, 0.27450982f)
        }

    val villageLandscape: VillageLandscape
        get() {
            return getLandscape() as VillageLandscape
        }

    /**
     * The chickens are refreshed only when season or weather changed; other context deltas are
     * ignored.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if ((delta.seasonChanged || delta.weatherChanged)) {
            this.chickenFlock.updateChickens()
        }
    }

    /**
     * Maps wind speed to tree sway and a storm overlay. The sign of the speed gives the direction
     * and its square gives the strength. For example, a speed of -10 gives direction -1 and alpha
     * 0.6125 × 100 / 137.8125 ≈ 0.444, so the tree's track 1 gets mix alpha 0.444, and in winter
     * the overlay plays "winter_storm_snow2".
     */
    private fun onSkyChange(e: DeltaEvent?) {
        val direction = Math.signum(getLandscape().getContext().getWindSpeed()).toFloat()
        val uMagnitude = Math.abs(getLandscape().getContext().getWindSpeed()).toFloat()
        // Storm strength grows with the square of the wind speed, clamped to 0..1
        val alpha = Math.min(Math.max((0.6125f * (uMagnitude * uMagnitude)) / 137.8125f, 0.0f), 1.0f)
        // Copied to a local so that the nullable property can be smart-cast.
        val treeSpine: SpineObject? = this.treeSpine
        if (treeSpine != null) {
            val state: SpineAnimationState? = treeSpine.getState()
            if (state != null) {
                // Everything below is nested here: if the tree has no animation on track 1, the
                // storm overlay is not updated either.
                val entry: SpineTrackEntry? = state.getCurrent(1)
                if (entry != null) {
                    // The signed mix alpha carries both strength and direction of the sway; the
                    // wind's sign is negated.
                    entry.setAlpha(-direction * alpha)
                    val treeAdd: DisplayObject? = getContainer().getChildByName("tree_add_spn")
                    val tmp: Actor? = (treeAdd as? Actor)
                    if ((tmp != null)) {
                        val stormActor: Actor = tmp
                        val spine: SpineObject? = this.treeAddSpine
                        if (spine != null) {
                            val it: SpineAnimationState? = spine.getState()
                            if (it != null) {
                                // Positive wind gives direction 1; zero or negative wind gives 2.
                                stormActor.setDirection(if (direction > 0.0f) 1 else 2)
                                var maybeTrack: SpineTrackEntry? = it.getCurrent(0)
                                var trackName: String
                                // Winter uses the snow animations, and every other season, not
                                // only autumn, uses the leaf animations. Below alpha 0.2 no storm
                                // animation is chosen.
                                if (getLandscape().getContext().model.season.id == "winter") {
                                    if (!(alpha < 0.2f)) {
                                        if (alpha < 0.333f) {
                                            trackName = "winter_storm_snow"
                                        } else {
                                            if (alpha < 0.666f) {
                                                trackName = "winter_storm_snow2"
                                            } else {
                                                trackName = "winter_storm_snow3"
                                            }
                                        }
                                    } else {
                                        trackName = ""
                                    }
                                } else {
                                    if (!(alpha < 0.2f)) {
                                        if (alpha < 0.333f) {
                                            trackName = "autumn_storm_leaf"
                                        } else {
                                            if (alpha < 0.666f) {
                                                trackName = "autumn_storm_leaf2"
                                            } else {
                                                trackName = "autumn_storm_leaf3"
                                            }
                                        }
                                    } else {
                                        trackName = ""
                                    }
                                }
                                // With no storm, the current track is set not to loop, so it ends
                                // after its present cycle and is not cut off.
                                if ((trackName == "")) {
                                    currentStormAnim = ""
                                    if (maybeTrack != null) {
                                        maybeTrack.setLoop(false)
                                    }
                                } else {
                                    // A track is started only when the name changes, so repeated
                                    // sky events with similar wind do not restart the animation
                                    // from its first frame.
                                    if ((currentStormAnim != trackName)) {
                                        currentStormAnim = trackName
                                        maybeTrack = it.setAnimation(0, trackName, true)
                                    }
                                }
                                // The time scale is also set on a track that is winding down, so
                                // its last cycle plays at the current wind pace.
                                if (maybeTrack != null) {
                                    maybeTrack.setTimeScale((Interpolation.normalize(alpha, 0.2f, 1.0f) * 1.2f) + 0.35f)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rain schedules the "rain" event after a delay of 8000, unless one is already pending. Any
     * other precipitation cancels it, so rain that stops before the delay never fires the event.
     */
    private fun onWeatherChange(o: Any?) {
        if (!(getView().getContext().getWeather().getCurrent().precipitation == "rain")) {
            this.effectManager.cancel("rain")
        } else {
            if (!this.effectManager.has("rain")) {
                this.effectManager.schedule(EventDispatcher.Event("rain", null), 8000)
            }
        }
    }

    /**
     * Takes the spine out of its host actor and gives the actor an empty DisplayObject as content.
     * The spine itself is not disposed here; doDispose does that. Missing or already disposed
     * actors are skipped.
     */
    private fun removeSpineFromActor(e: DisplayObject?, spine: SpineObject?) {
        if ((e == null)) {
            return
        }
        val maybeActor: Actor? = (e as? Actor)
        if ((maybeActor != null)) {
            val actor = maybeActor as Actor
            if (!actor.isDisposed()) {
                if (spine != null) {
                    actor.removeChild(spine)
                    actor.content = DisplayObject()
                }
            }
        }
    }

    /**
     * Extra registered actors and the container's children are disposed first; the isDisposed
     * checks below skip actors already disposed that way. Only cat and grandma are checked for
     * initialization, so the others must have been assigned by doAfterAttach before this runs.
     */
    private fun disposeActors() {
        this.chickenFlock.disposeChickens()
        this.actorRegistry.disposeAll()
        getContainer().disposeChildren()
        if (!this.dogActor.isDisposed()) {
            this.dogActor.dispose()
        }
        if (this::catActor.isInitialized && !this.catActor.isDisposed()) {
            this.catActor.dispose()
        }
        if (!this.horseActor.isDisposed()) {
            this.horseActor.dispose()
        }
        if (!this.cowActor.isDisposed()) {
            this.cowActor.dispose()
        }
        if (!this.pigActor.isDisposed()) {
            this.pigActor.dispose()
        }
        if (!this.tractorActor.isDisposed()) {
            this.tractorActor.dispose()
        }
        if (this::grandmaActor.isInitialized && !this.grandmaActor.isDisposed()) {
            this.grandmaActor.dispose()
        }
        if (!this.grandpaActor.isDisposed()) {
            this.grandpaActor.dispose()
        }
    }

    /**
     * Tolerates null and repeated calls, so a spine that never loaded or is already gone is
     * skipped.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed()) {
            spine.dispose()
        }
    }

    private fun assignDoorSpine(spine: SpineObject?) {
        // checkNotNull throws IllegalStateException if the load task delivered null. The snowman
        // setter below is the only one that accepts null.
        this.doorSpine = checkNotNull(spine)
    }

    private fun assignWellSpine(spine: SpineObject?) {
        this.wellSpine = checkNotNull(spine)
    }

    private fun assignStumpSpine(spine: SpineObject?) {
        this.stumpSpine = checkNotNull(spine)
    }

    private fun assignTreeSpine(spine: SpineObject?) {
        this.treeSpine = checkNotNull(spine)
    }

    private fun assignTreeAddSpine(spine: SpineObject?) {
        this.treeAddSpine = checkNotNull(spine)
    }

    private fun assignSnowmanSpine(spine: SpineObject?) {
        this.snowmanSpine = spine
    }

    fun setSnowmanSpine(spine: SpineObject?) {
        this.snowmanSpine = spine
    }

    /**
     * The new script is read back through catActor, so this expects to be called with the cat
     * actor, as the "cat_test" action does.
     */
    private fun playCatAction(actor: SpineLandscapeActor) {
        actor.runScript(ScriptCatController(actor))
        (this.catActor.getScript() as ScriptCatController).startIdle()
    }

    private fun playDogAction(actor: SpineLandscapeActor) {
        actor.runScript(ScriptDogController(actor))
        (this.dogActor.getScript() as ScriptDogController).playDefaultAction()
    }

    private fun playGrandpaAction() {
        (this.grandpaActor.getScript() as ScriptGrandpaController).startSingleAction()
    }

    /**
     * Replaces the grandma's script with a fresh controller, then plays the "take_out" serve
     * script on it.
     */
    private fun runGrandmaTakeOut(actor: SpineLandscapeActor) {
        this.grandmaActor.runScript(ScriptGrandmaController(this.grandmaActor))
        val controller = this.grandmaActor.getScript() as ScriptGrandmaController
        controller.playScript(MilkBowlServeScript("take_out", controller, this.grandmaActor))
    }

    // The snowman stays for a week after it was built
    private fun isSnowmanRecent(): Boolean {
        val cutoff = 604800000L
        // A missing timestamp defaults to 0, so the snowman then counts as recent only if the
        // clock value itself is within the cutoff.
        return ((getView().getContext().clock.getTime() - JsonHelper.getLongOrDefault(getLandscape().getInfo().getCustomJson(), "snowman_build_timestamp", 0L)) <= cutoff)
    }

    // Finds the closest chicken spot on the given side of pos, at least minDistance away
    fun findNearestSpot(pos: Vector2, direction: Int, minDistance: Float): Int {
        // Returns -1 when no spot qualifies. Example: pos x = 100 and minDistance 10, with
        // AlignMath.directionOf(direction) giving 1, and spots at x 105, 130, 120 and 80. 105 is
        // too close and 80 is on the other side; of 130 and 120, the nearer 120 wins, so its id is
        // returned.
        var bestDistance = Float.MAX_VALUE
        var bestId = -1
        for (id in this.chickenSpots) {
            val offsetX = spineState.getNode(id).getPosition().getData().get(0) - pos.getData().get(0)
            // A spot exactly at pos has sign 0, so it passes only if directionOf also yields 0.
            if ((AlignMath.directionOf(direction).toFloat() == Math.signum(offsetX))) {
                if (!(Math.abs(offsetX) < minDistance)) {
                    if (!(Math.abs(offsetX) > bestDistance)) {
                        bestDistance = Math.abs(offsetX)
                        bestId = id
                    }
                }
            }
        }
        return bestId
    }

    /**
     * Read from the helper on every access, so a refreshed graph is seen straight away.
     */
    val spineState: Route
        get() = this.landscapeHelper.graph

    /** The village's walk graph. */
    val graph: Route
        get() = spineState

    /**
     * The snowman spine is loaded only when the snowman is recent or the debug flag is set. Every
     * other prop is always loaded, and its setter rejects null.
     */
    override fun createTasks(): Task2 {
        val tasks = CompositeTask()
        tasks.add(this.actorFactory.createDoorLoadTask { assignDoorSpine(it) })
        tasks.add(this.actorFactory.createWellLoadTask { assignWellSpine(it) })
        tasks.add(this.actorFactory.createWoodLogLoadTask { assignStumpSpine(it) })
        tasks.add(this.actorFactory.createTreeLoadTask { assignTreeSpine(it) })
        tasks.add(this.actorFactory.createTreeAddLoadTask { assignTreeAddSpine(it) })
        if (isSnowmanRecent() || DebugFlags.isDebug) {
            tasks.add(this.actorFactory.createSnowmanLoadTask { assignSnowmanSpine(it) })
        }
        // The composite is started here before it is returned, so callers receive an already
        // running task.
        tasks.start()
        return tasks
    }

    fun refreshHelper() {
        this.landscapeHelper.refreshNavGraphDebug()
    }

    /**
     * Teardown runs in this order: controllers first, then the props are unhooked from their
     * actors, then the actors are disposed, and last the three change listeners added in
     * doAfterAttach are removed.
     */
    override fun doDetach() {
        log("=== LifePart.doDetach()")
        this.doorController.dispose()
        this.ambientController.removeBowl()
        removeSpineFromActor(getContainer().getChildByName("door_spn"), this.doorSpine)
        removeSpineFromActor(getContainer().getChildByName("well_spn"), this.wellSpine)
        removeSpineFromActor(getContainer().getChildByName("stump_spn"), this.stumpSpine)
        removeSpineFromActor(getContainer().getChildByName("tree_spn"), this.treeSpine)
        removeSpineFromActor(getContainer().getChildByName("tree_add_spn"), this.treeAddSpine)
        // The snowman is looked up recursively, unlike the other props, which are looked up as
        // direct children.
        removeSpineFromActor(getContainer().getChildByNameOrNullRecursive("snowman_spn"), this.snowmanSpine)
        disposeActors()
        getLandscape().getContext().onChange.remove(::onLandscapeContextChange)
        getLandscape().getView().getSky().onChange.remove(::onSkyChange)
        getLandscape().getView().getContext().getWeather().onChange.remove(::onWeatherChange)
        // Stopping and clearing the dispatcher drops any pending "rain" event.
        this.effectManager.stop()
        this.effectManager.clear()
        log("=== ~LifePart.doDetach()")
    }

    /**
     * A second call throws. The native manager is destroyed only after the consistency check
     * passes; a failed check throws before destruction, and the id then keeps its value.
     */
    override fun doDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) {
            throw IllegalStateException("LifePart is already disposed".toString())
        }
        disposeSpine(this.doorSpine)
        disposeSpine(this.wellSpine)
        disposeSpine(this.stumpSpine)
        disposeSpine(this.treeSpine)
        disposeSpine(this.treeAddSpine)
        disposeSpine(this.snowmanSpine)
        this.snowFx.dispose()
        super.doDispose()
        check(SpineEngine.getRuntime().checkConsistency(this.spineManagerId))
        SpineEngine.getRuntime().getNative().destroySpineManager(this.spineManagerId)
        this.spineManagerId = 0L
    }

    /**
     * Reading snowFx here creates the lazy pool and matches its playback to the current play
     * state; the native spine manager is created for doDispose to destroy.
     */
    override fun doInit() {
        this.snowFx.setPlay(isPlay())
        this.spineManagerId = SpineEngine.getRuntime().getNative().createSpineManager()
    }

    // Debug key shortcuts
    override fun handleTestEvent(e: KeyEvent) {
        // Only key events with action 0 are handled; every other action is ignored.
        if (e.getAction() != 0) {
            return
        }
        when (e.getKeyCode()) {
            8 -> performTestAction("1")
            9 -> performTestAction("2")
            10 -> performTestAction("3")
            11 -> performTestAction("4")
            31 -> performTestAction("cat_test")
            32 -> performTestAction("dog_test")
            35 -> performTestAction("pa_test")
            41 -> performTestAction("ma_test")
        }
    }

    override fun applyPauseState(paused: Boolean) {
        val pool = this.snowFx
        pool.setPlay(!paused)
    }

    /**
     * Returns false when not attached, when the grandpa has no script yet, for a null id or for an
     * unknown id. Known ids return true even when nothing happens, as with "2" or with "cat"
     * before the cat exists. Each cast throws ClassCastException if that actor is running a
     * different script type.
     */
    override fun runTestAction(id: String?): Boolean {
        if (!isAttached || this.grandpaActor.getScript() == null) {
            return false
        }
        if ((id == null)) {
            return false
        }
        when (id) {
            "snowman" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startChoresAction(Random.nextInt(3))
            }
            "sunbathe" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSunbatheAction(1)
            }
            "artist" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWalkAction(0)
            }
            "bucket" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWellAction()
            }
            "guitar" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWorkAction(1, 1)
            }
            "tractor" -> {
                (this.tractorActor.getScript() as ScriptTractorController).spawnTractor(1)
            }
            "scythe" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startMowerAction()
            }
            "sleigh" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSleddingAction(1)
            }
            "pa_test" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).runCheckedAction(0) { }
            }
            "tamburin" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startShamanAction(1)
            }
            "1" -> {
                log("1")
                val controller = this.grandpaActor.getScript() as ScriptGrandpaController
                controller.runAction(GrandpaActionScript(controller, this.grandpaActor))
            }
            "2" -> {
                log("2")
            }
            "axe" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWoodcutterAction()
            }
            "cat" -> {
                if (this::catActor.isInitialized) {
                    (this.catActor.getScript() as ScriptCatController).startIdle()
                }
            }
            "cow" -> {
                (this.cowActor.getScript() as ScriptCowController).spawnRandomCows()
            }
            "cup" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startDrinkingAction(Random.nextInt(3))
            }
            "dog" -> {
                (this.dogActor.getScript() as ScriptDogController).playDefaultAction()
            }
            "ski" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSkiAction(1)
            }
            "book" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWorkAction(3, 1)
            }
            "cart" -> {
                // The horse action index is drawn from 4 or 5 in winter and from 2 or 3 in other
                // seasons.
                val magicRange = if ((getView().getContext().model.season.id == "winter")) listOf(4, 5) else listOf(2, 3)
                (this.horseActor.getScript() as ScriptHorseController).runAction(magicRange.random(), true)
            }
            "duck" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSwimmingAction(true)
            }
            "fish" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSeasonalAction()
            }
            "kite" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startRestAction()
            }
            "milk" -> {
                (this.grandmaActor.getScript() as ScriptGrandmaController).runStandMood(2)
            }
            "mona" -> {
                (this.grandmaActor.getScript() as ScriptGrandmaController).runMoodThen(Random.nextInt(3)) { playGrandpaAction() }
            }
            "swim" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startSwimmingAction(false)
            }
            "tree" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startEatAction(1)
            }
            "yoga" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startFixedWorkoutAction(1)
            }
            "cat_test" -> {
                if (this::catActor.isInitialized) {
                    // whenLoaded postpones the restart until the cat's assets are ready.
                    this.catActor.whenLoaded { playCatAction(it) }
                }
            }
            "bench" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWorkAction(0, 1)
            }
            "horse" -> {
                // Here the horse action index is drawn from 0, 1 or 6.
                val magicRange = listOf(0, 1, 6)
                (this.horseActor.getScript() as ScriptHorseController).runAction(magicRange.random(), true)
            }
            "spade" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startDiggingAction(1)
            }
            "turns" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startIdleSceneAction()
            }
            "balalayka" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWorkAction(2, 1)
            }
            "ma_test" -> {
                // The lambda's actor is ignored by runGrandmaTakeOut, which always works on
                // grandmaActor.
                this.grandmaActor.whenLoaded { runGrandmaTakeOut(it) }
            }
            "mushroom" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startMushroomAction(1)
            }
            "dog_play" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).runActionWithCallback(this.dogActor, Random.nextInt(3)) { }
            }
            "dog_test" -> {
                this.dogActor.whenLoaded { playDogAction(it) }
            }
            "thinking" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWanderAction(1)
            }
            "workout" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startWorkoutAction(1)
            }
            "pig_chase" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startPigPursuitAction()
            }
            "skating" -> {
                (this.grandpaActor.getScript() as ScriptGrandpaController).startIceSkatingAction(1)
            }
            else -> return false
        }
        return true
    }

    /**
     * Needs the spines delivered by createTasks: door, well, stump, tree and tree overlay each
     * throw IllegalStateException when null. The snowman may be passed null.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        log("=== LifePart.doAfterAttach()")
        ActorHelper.initActors(getContainer())
        this.landscapeHelper.refreshNavGraphDebug()
        // Cleared so that the first onSkyChange after a reattach sets the storm track even if its
        // name matches the one from before the detach.
        this.currentStormAnim = ""
        getLandscape().getContext().onChange.add(::onLandscapeContextChange)
        getLandscape().getView().getSky().onChange.add(::onSkyChange)
        getLandscape().getView().getContext().getWeather().onChange.add(::onWeatherChange)
        this.doorController = DoorController(this.doorSpine ?: throw IllegalStateException("Required value was null."), getView())
        this.benchController = ActorOffsetProvider(getView())
        this.chickenFlock = ChickenFlock(getView())
        this.grandpaActor = this.actorFactory.createGrandpa()
        this.dogActor = this.actorFactory.createDog()
        this.horseActor = this.actorFactory.createHorse()
        this.cowActor = this.actorFactory.createCow()
        this.pigActor = this.actorFactory.createPig()
        this.catActor = this.actorFactory.createCat()
        this.tractorActor = this.actorFactory.createTractor()
        this.grandmaActor = this.actorFactory.createGrandma()
        // Called only after all eight actors have been created.
        this.actorFactory.registerSceneHook()
        // The horse is scripted in every mode. The other scripts and the chicken schedule start
        // only outside test mode.
        this.horseActor.runScript(ScriptHorseController(this.horseActor))
        if (!DebugFlags.isTestMode) {
            this.dogActor.runScript(ScriptDogController(this.dogActor))
            this.cowActor.runScript(ScriptCowController(this.cowActor))
            this.tractorActor.runScript(ScriptTractorController(this.tractorActor))
            this.grandmaActor.runScript(ScriptGrandmaController(this.grandmaActor))
            this.catActor.runScript(ScriptCatController(this.catActor))
            this.chickenFlock.reschedule()
        }
        this.actorFactory.spawnWell(this.wellSpine ?: throw IllegalStateException("Required value was null."))
        this.actorFactory.spawnStump(this.stumpSpine ?: throw IllegalStateException("Required value was null."))
        this.treeActor = this.actorFactory.spawnTree(this.treeSpine ?: throw IllegalStateException("Required value was null."))
        this.actorFactory.spawnTreeAdd(this.treeAddSpine ?: throw IllegalStateException("Required value was null."))
        // At attach time the override, not the debug flag used in createTasks, decides whether the
        // snowman is spawned.
        if (isSnowmanRecent() || snowmanOverride) {
            this.actorFactory.spawnSnowman(this.snowmanSpine)
        }
        // In test mode the cat gets its script only after the props are spawned, and the bowl is
        // shown. Dog, cow, tractor and grandma get no script in test mode.
        if (DebugFlags.isTestMode) {
            this.catActor.runScript(ScriptCatController(this.catActor))
            this.ambientController.showBowl()
        }
        // Applies the current wind at once, so sway and storm state do not wait for the first sky
        // change.
        onSkyChange(null)
        log("=== ~LifePart.doAfterAttach()")
    }

    /** The road along the front of the village, left to right: the chickens' spots are on it. */
    val roadNodeIds: List<Int> get() = chickenSpots

    /** The road's path in the walk graph, as the node ids a sub-graph is made of. */
    fun roadPathId(): List<Int> = roadNodeIds

    /** The node on the road on the given side of pos, at least minDistance away: the chickens' nearest spot. */
    fun findNodeAlong(pos: Vector2, direction: Int, minDistance: Float): Int = findNearestSpot(pos, direction, minDistance)

    /** The roads the vehicles drive, by vehicle: all drive the road. */
    val roadMap = RoadMap()

    /**
     * Every actorId gets the same sub-graph, built over the chicken spots.
     */
    inner class RoadMap {
        fun findPath(actorId: Int): Route = spineState.subGraph(roadNodeIds)
    }

    /** The horse's pasture: from the far path (43) down past the house to the road. */
    val pastureNodeIds: List<Int> = listOf(43, 36, 8, 5, 0, 23, 1, 21)

    /** The cows' pasture, the far row left to right, ending at 32, where a cow leaves. */
    val pastureNodes: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)

    /** The grandpa, whom the grandma takes along. */
    val rabbit: SpineLandscapeActor get() = grandpaActor

    /** The cow. */
    val landscapeActor: SpineLandscapeActor get() = cowActor

    /** The tree the cat climbs, and its skeleton. */
    val host: SpineLandscapeActor get() = treeActor
    /**
     * Null until the tree load task has run.
     */
    val spineObject: SpineObject? get() = treeSpine

    /** The actors that came with others (a cart, a sleigh): they go when the part is detached. */
    val actorRegistry = ActorRegistry()

    /**
     * Actors placed here are disposed by disposeActors during doDetach.
     */
    class ActorRegistry {
        val actors = ArrayList<SpineLandscapeActor>()

        fun register(actor: SpineLandscapeActor) {
            actors.add(actor)
        }

        fun disposeAll() {
            // Already disposed actors are skipped, and the list is emptied afterwards, so a second
            // call does nothing.
            for (a in actors) if (!a.isDisposed()) a.dispose()
            actors.clear()
        }
    }

    /**
     * These flags live on the companion, so their values are shared by every VillageLifePart
     * instance.
     */
    companion object {
        /** Whether the village shows winter whatever the season (set by the promo scene). */
        var winter = false
            private set

        fun setWinter(value: Boolean) {
            winter = value
        }

        /**
         * Read in doAfterAttach: when set, the snowman is spawned even if it is not recent.
         */
        private var snowmanOverride = false

        fun setSnowmanOverride(override: Boolean) {
            snowmanOverride = override
        }
    }
}
