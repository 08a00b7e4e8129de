/*
 * Scripts a grandpa playing fetch with the dog: he walks out to the garden, or is placed there
 * directly, and each time onInit runs he picks the next round. A round is a stick thrown into the
 * dog's mouth, a stick thrown over, a sausage treat, or the closing pet-and-go-home sequence. The
 * script coordinates with the dog through events dispatched on eventQueue and through the dog's
 * current BenchEntranceScript, which is looked up again on every access. The inner command classes
 * share the outer fields progress, stickThrown, finished and throwsLeft. A Spine "stick" event
 * during the throw animation sets stickThrown, and after that the update methods fly the stick
 * from the hand toward its target. The stick and sausage skeletons are loaded in onBeforeStart and
 * disposed in onDispose.
 */
package app.grandpa

import app.grandpa.UmbrellaActor as GrandpaScript
import action.Command
import action.EndAction
import action.RouteToNodeAction
import action.RouteToNodeOffsetAction
import action.StayAction
import action.ThinkingCommand
import action.WaitDoorAction
import action.SetOffsetCommand as WalkAction
import app.actor.HandHeadActor
import color.ColorUtil.createColorTransform
import app.dog.BenchEntranceScript
import app.dog.ScheduledScriptActor
import event.EventDispatcher as EventBus
import app.math.Interpolation
import app.math.Vector2
import mood.Mood
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import actor2.SpineLandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt

/**
 * flags is forwarded to the parent script and also attached to the "dog_fetch_start" event.
 */
class GrandpaDogPlay(
    controller: GameController,
    actor: SpineLandscapeActor,
    private val mood: Mood,
    flags: Int,
) : GrandpaScript("grandpa_dog_play", controller, actor, flags) {

    /**
     * Fraction from 0 to 1 of the current stick flight. It is reset at each throw start, and
     * ThrowInMouthState also reads a value above zero as "a flight already happened".
     */
    private var progress = 0f
    /**
     * Set by the Spine "stick" event and cleared when a flight ends or the dog's catch callback
     * fires. While it is false, the stick follows the hand through moveStick.
     */
    private var stickThrown = false
    /**
     * Once true, the throw states interrupt themselves and onInit queues the ending instead of
     * another round.
     */
    private var finished = false

    var stickActor: SpineLandscapeActor? = null
        private set
    var sausageActor: SpineLandscapeActor? = null
        private set

    fun sausageActor(): SpineLandscapeActor? = sausageActor

    /** The dog ends the game: it has brought the stick back for the last time. */
    fun setFinished(value: Boolean) {
        finished = value
    }

    /**
     * Drawn once from 3..5 inclusive. Every start of ThrowInMouthState, which ThrowOverState
     * inherits, and every start of SausageState lowers it by one. At 0, with the dog close by,
     * onInit switches to petting and going home.
     */
    private var throwsLeft = random.nextInt(THROW_COUNT_RANGE)

    /**
     * Indexed as 0 throw, 1 petting, 2 sausage by the states below.
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    private val dogActor: SpineLandscapeActor get() = stage2.dogActor
    /**
     * Returns null unless the dog's script is a ScheduledScriptActor currently running a
     * BenchEntranceScript, so every caller must handle null.
     */
    private val dogScript: BenchEntranceScript?
        get() {
            val script = dogActor.script
            return if (script is ScheduledScriptActor) script.getCurrentScript() as? BenchEntranceScript else null
        }

    private var highlighted = true

    /**
     * Lets queueByClass build these commands from their class. ThrowOverState takes its first
     * argument as the Float throw offset.
     */
    init {
        actionFactory.register(ThrowInMouthState::class) { ThrowInMouthState() }
        actionFactory.register(ThrowOverState::class) { ThrowOverState(it[0] as Float) }
        actionFactory.register(SausageState::class) { SausageState() }
        actionFactory.register(PetHeadState::class) { PetHeadState() }
        actionFactory.register(EndGameState::class) { EndGameState() }
    }

    private fun setSausageHighlight(highlighted: Boolean) {
        this.highlighted = highlighted
        // Full color transform when highlighted, zero otherwise, applied only to the "sosiska"
        // slot.
        val ct = createColorTransform(if (highlighted) 1f else 0f)
        spineObject.setSlotColorTransform("sosiska", ct)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // When the dog is already fetch-ready in its bench script, the start is announced at once.
        // Otherwise the dog is loaded and run first, plays action 3, and only then receives the
        // start event.
        if (dogScript != null && isFetchReady()) {
            eventQueue.dispatch(EventBus.Event("dog_fetch_start", this, flags))
        } else {
            dogActor.loadAndRun { _ ->
                (dogActor.script as ScheduledScriptActor).playAction(3)
                eventQueue.dispatch(EventBus.Event("dog_fetch_start", this, flags))
            }
        }
        // Both props load with the same scale argument, no animation mixing and a looping
        // "animation" on track 0. They stay hidden until a state makes them visible.
        stickActor = loadSkeleton("stick", "animation", 0.78124994f) { actorLoaded ->
            actorLoaded.spine.setDefaultMix(0f)
            actorLoaded.spine.setAnimation(0, "animation", true)
        }
        sausageActor = loadSkeleton("sosiska", "animation", 0.78124994f) { actorLoaded ->
            actorLoaded.spine.setDefaultMix(0f)
            actorLoaded.spine.setAnimation(0, "animation", true)
        }
    }

    override fun onDispose() {
        super.onDispose()
        // Dispatched whichever way the script ends, so the dog is released. EndGameState may
        // already have sent the same event.
        eventQueue.dispatch(EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    override fun onStart() {
        // Quits without queueing anything when the dog is in its bench script but not ready,
        // unless flag 2 is set.
        if (dogScript != null && !hasFlag(2) && !isFetchReady()) {
            finish()
            return
        }

        queueByClass(GrandpaScript.GrandpaSkelState::class)
        queueByClass(GrandpaScript.SkinDefaultState::class)
        if (hasFlag(1)) {
            val node1 = navGraph.node(1)
            // With flag 1 the grandpa is placed directly at node 1, shifted 30 along the
            // position's second coordinate, which maps to worldZ. Otherwise he walks out through
            // the door to the same offset and turns.
            val p = node1.position().plus(Vector2(0f, 30f))
            actor.worldX = p.coords()[0]
            actor.worldZ = p.coords()[1]
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            if (mood.isHappy() && !hasHandItems()) queueByClass(GrandpaScript.StretchState::class)
            queueByClass(WalkAction::class, 0f, 30f)
            queueByClass(RouteToNodeOffsetAction::class, 1, true)
            queueByClass(HandHeadActor.TurnAction::class, 0)
        }

        setHeadVariation(HandHeadActor.HeadVariation.TARGET, dogActor)
        // The parent start runs after the queueing above, so the queued actions are in place when
        // it starts.
        super.onStart()
        applyCommand(ThinkingCommand(true))
    }

    private fun isFetchReady(): Boolean {
        val script = dogScript
        // All three must hold. For example, a dog at worldZ 360 is not ready even at full alpha.
        return script != null && script.startType != 4 && dogActor.worldZ <= 350f && dogActor.content.alpha >= 0.9f
    }

    /** The dog wants petting once it has come back to the grandpa, within the game's 200 units. */
    private fun BenchEntranceScript.wantsPetting(): Boolean =
        abs(this@GrandpaDogPlay.actor.worldX - actor.worldX) <= 200f

    /**
     * Chooses the next round. When finished, the grandpa pets the dog only if it is within 200
     * units, then routes to node 2, goes in through the door and ends.
     */
    override fun onInit() {
        val script = dogScript
        if (finished) {
            if (script != null && script.wantsPetting()) queueByClass(PetHeadState::class)
            queueByClass(EndGameState::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
            return
        }

        // Without an active bench script, nothing is queued for this round.
        val state = script ?: return
        if (!state.isActive()) {
            return
        }

        // Dog far away: for example, grandpa x 100 and dog x 350 gives 250 > 200. A coin flip then
        // picks an in-mouth throw or the sausage.
        if (abs(actor.worldX - state.actor.worldX) > 200f) {
            when (random.nextInt(2)) {
                0 -> {
                    queueByClass(ThrowInMouthState::class)
                    queueByClass(StayAction::class, false)
                    applyCommand(ThinkingCommand(true))
                    eventQueue.dispatch(EventBus.Event("dog_fetch_jump", this))
                }

                1 -> {
                    queueByClass(SausageState::class)
                    queueByClass(StayAction::class, false)
                    applyCommand(ThinkingCommand(true))
                    eventQueue.dispatch(EventBus.Event("dog_fetch_sausage", this))
                }
            }
            return
        }

        // Dog close with throws left: either only ask the dog to return to its start point, or
        // throw over.
        if (throwsLeft > 0) {
            when (random.nextInt(2)) {
                0 -> {
                    applyCommand(ThinkingCommand(true))
                    eventQueue.dispatch(EventBus.Event("dog_fetch_go_to_initial", this))
                }

                1 -> {
                    // nextInt(from, until) excludes the upper bound, so x is in -120..119.
                    val x = random.nextInt(-120, 120)
                    applyCommand(ThrowOverState(x.toFloat()))
                    queueByClass(StayAction::class, false)
                    applyCommand(ThinkingCommand(true))
                    eventQueue.dispatch(EventBus.Event("dog_fetch_throwover_start", this, x))
                }
            }
        } else {
            // No throws left: pet the dog, then run the same going-home chain as the finished
            // branch.
            eventQueue.dispatch(EventBus.Event("dog_fetch_pet", this))
            queueByClass(PetHeadState::class)
            queueByClass(EndGameState::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        }
    }

    /**
     * Plays the petting animation once on track 0 and lets the parent command framework advance
     * it.
     */
    inner class PetHeadState : Command() {
        private val stateName = "petHead"
        override val description: String get() = stateName

        override fun start() {
            setHeadVariation(HandHeadActor.HeadVariation.RANDOM)
            this@GrandpaDogPlay.playAnimation(0, animationNames[1], false, false, false, 1f)
        }

        override fun update(delta: Float) {
            advanceAnimation(0, delta)
        }
    }

    /**
     * Open so ThrowOverState can reuse start, which lowers the count, plays the throw and hooks
     * the dog's catch callback.
     */
    open inner class ThrowInMouthState : Command() {
        private val stateName = "throwInMouth"
        override val description: String get() = stateName

        override fun start() {
            if (finished) {
                interruptWith(ThinkingCommand(true))
                return
            }

            // Lowered at start, so the next onInit already sees the new count.
            throwsLeft--

            progress = 0f
            stickThrown = false
            val th = playAnimation(0, animationNames[0], false, true)
            // Routes Spine events of the throw to handleSpineEvent, which releases the stick.
            th?.setListener { i, j, k, l ->
                handleSpineEvent(this@GrandpaDogPlay, i, j, k, l)
            }

            val script = dogScript ?: error("Required value was null.")
            // Clearing the dog's callbacks first keeps callbacks from earlier throws from piling
            // up.
            script.events.removeAll()
            script.events.add { hideStickAfterCatch(this@GrandpaDogPlay) }
        }

        override fun update(delta: Float) {
            if (finished) {
                interruptWith(ThinkingCommand(true))
            } else if (isStickThrown()) {
                val state = dogScript ?: error("Required value was null.")
                val skeleton = state.getTracks()[0] ?: error("Required value was null.")

                // Time until the dog's track 0 reaches one second, in real time. For example,
                // trackTime 0.5 with timeScale 1 gives 0.5.
                val timeLeft = ((30 / 30f) - skeleton.trackTime) / skeleton.timeScale
                val pos1 = Vector2(actor.worldX, actor.worldY)
                val start = pos1.plus(THROW_START_OFFSET)
                val pos2 = Vector2(state.actor.worldX, state.actor.worldY).minus(CATCH_OFFSET)
                // Closes the remaining gap by delta/timeLeft. For example, progress 0.2, delta 0.1
                // and timeLeft 0.5 give 0.2 + 0.8 × 0.2 = 0.36. The step lands on or past 1 once
                // delta reaches timeLeft, so the stick arrives as the dog's track hits one second.
                progress += ((1f - progress) * delta) / timeLeft

                val traject = pos2.minus(start)
                val mid = start.plus(traject.times(progress))

                val s = stickActor ?: error("Required value was null.")
                with(s) {
                    worldX = mid.coords()[0]
                    worldY = mid.coords()[1]
                    worldZ = actor.worldZ
                    val scaleRange = STICK_SCALE_RANGE
                    // Linear scale blend between the range ends. Both are 0.75, so the scale stays
                    // constant.
                    scale = scaleRange.coords()[0] + (scaleRange.coords()[1] - scaleRange.coords()[0]) * progress
                    val r = THROW_IN_MOUTH_ROTATION
                    // Blends the angle in degrees, then multiplies by π/180 to get radians. From
                    // -37 to -397 is one full turn.
                    rotation = (r.coords()[0] + (r.coords()[1] - r.coords()[0]) * progress) * 0.017453292f
                }

                // On arrival the stick is hidden and the dog is told it caught it.
                if (progress >= 1f) {
                    stickThrown = false
                    s.isVisible = false
                    eventQueue.dispatch(EventBus.Event("dog_fetch_catch", this@GrandpaDogPlay))
                }
            } else if (progress > 1e-6f || dogScript?.isActive() == true) {
                interruptWith(ThinkingCommand(true))
            } else {
                moveStick(delta)
            }
        }
    }

    /**
     * Inherits start but flies the stick to a ground point near node 5 instead of to the dog.
     */
    inner class ThrowOverState(private val throwX: Float) : ThrowInMouthState() {
        private val stateName = "throwOver"
        override val description: String get() = stateName

        override fun update(delta: Float) {
            if (finished) {
                interruptWith(ThinkingCommand(true))
            } else if (isStickThrown()) {
                val pos1 = Vector2(actor.worldX, actor.worldY)
                val start = pos1.plus(THROW_START_OFFSET)
                val nodeC = navGraph.node(5)
                val pos2 = nodeC.position().copy()
                // For throwX 60, the target x is node 5's x minus 100, at height 0.
                pos2.coords()[0] -= throwX + 40f
                pos2.coords()[1] = 0f
                val speed = 1f
                // Linear at 1 per second, clamped to 0..1, so the flight lasts about one second.
                progress += delta / speed
                progress = min(max(progress, 0f), 1f)
                val traject = pos2.minus(start)
                val mid = start.plus(traject.times(progress))
                val s = stickActor ?: error("Required value was null.")
                with(s) {
                    worldX = mid.coords()[0]
                    worldY = mid.coords()[1]
                    worldZ = actor.worldZ
                    val scaleRange = STICK_SCALE_RANGE
                    scale = scaleRange.coords()[0] + (scaleRange.coords()[1] - scaleRange.coords()[0]) * progress
                    val rot = THROW_OVER_ROTATION
                    rotation = (rot.coords()[0] + (rot.coords()[1] - rot.coords()[0]) * progress) * 0.017453292f
                }
                // This branch leaves the stick visible where it landed.
                if (progress >= 1f) {
                    stickThrown = false
                    interruptWith(ThinkingCommand(true))
                }
            } else {
                moveStick(delta)
            }
        }
    }

    // Keeps the stick at the hand until the throw animation passes its first 20 frames
    private fun moveStick(delta: Float) {
        val stick = stickActor ?: error("Required value was null.")
        val skeleton = getTracks()[0] ?: error("Required value was null.")
        // 20 frames at 30 fps, about 0.667 s of track time. Past that point the stick is hidden
        // until the "stick" event shows it.
        val lerpEnd = 20 / 30f
        val lerpStart = 0f
        if (Interpolation.normalize(skeleton.trackTime, lerpStart, lerpEnd) > 1f) {
            stick.isVisible = false
        } else {
            val pos1 = stick.worldPositionXY
            val pos2 = actor.worldPositionXY.plus(STICK_OFFSET)
            var morph = 4f
            // Framerate-independent easing. At delta 1/60, morph ≈ 0.936, so the stick covers
            // about 6.4% of the remaining gap that frame.
            morph = exp(-delta * morph)
            stick.worldPositionXY = pos2.plus(pos1.minus(pos2).times(morph))
        }
    }

    private fun hideStickAfterCatch(state: GrandpaDogPlay) {
        // Runs from the dog's event list when the dog catches.
        state.stickThrown = false
        state.stickActor?.isVisible = false
    }

    private fun isStickThrown() = stickThrown

    private fun handleSpineEvent(
        state: GrandpaDogPlay,
        spineState: SpineAnimationState,
        type: Int,
        entry: SpineTrackEntry,
        name: String,
    ) {
        // the "stick" event of the throw animation releases the stick
        if (type == 5 && name == "stick") {
            state.stickThrown = true
            state.stickActor?.isVisible = true
        }
    }

    /**
     * Gives the dog a sausage instead of a throw, still using up one of throwsLeft.
     */
    inner class SausageState : Command() {
        private val stateName = "sausage"
        override val description: String get() = stateName

        override fun start() {
            throwsLeft--

            setSausageHighlight(true)
            // Zeroes the three velocity components in place so the grandpa stands still.
            val e = velocity
            e.values()[0] = 0f
            e.values()[1] = 0f
            e.values()[2] = 0f
            playAnimation(0, animationNames[2], false)
        }

        override fun update(delta: Float) {
            // tweenSausage's result is handed to advanceState. True means the sausage has settled.
            advanceState(delta) { tweenSausage(this@GrandpaDogPlay, delta) }
        }

        private fun tweenSausage(state: GrandpaDogPlay, delta: Float): Boolean {
            val track = state.getTracks()[0]
            val s = state.sausageActor ?: error("Required value was null.")
            // Acts only once track 0 is missing or complete. The first such call places and shows
            // the sausage; later calls ease it.
            if (track == null || track.isComplete) {
                val root = state.spineActor.getBoneWorldPosition("sosiska")
                if (s.isVisible) {
                    val speed = 1f
                    // Each frame the gap to 0.70312494 is multiplied by e^(-delta). A gap of 0.08
                    // drops below the 0.01 threshold after about ln 8 ≈ 2.1 s.
                    s.scale = (s.scale - 0.70312494f) * exp(-delta * speed) + 0.70312494f
                    // The target is the bone's y plus 5 plus 6, 11 units above the bone.
                    val targetY = root.coords()[1] + SAUSAGE_OFFSET.coords()[1] + 6f
                    s.worldY = targetY + (s.worldY - targetY) * exp(-delta * speed)
                    val done = abs(s.scale - 0.70312494f) < 0.01f
                    if (done) return true
                } else {
                    state.setSausageHighlight(false)
                    s.isVisible = true
                    s.worldPositionXY = root.plus(SAUSAGE_OFFSET)
                    s.worldZ = state.actor.worldZ
                }
            }
            return false
        }
    }

    /**
     * Closes the game: hides the stick, announces the finish and returns to thinking.
     */
    inner class EndGameState : Command() {
        private val stateName = "endGame"
        override val description: String get() = stateName

        override fun start() {
            setHeadVariation(HandHeadActor.HeadVariation.RANDOM)
            stickActor?.isVisible = false
            eventQueue.dispatch(
                EventBus.Event("dog_fetch_finish", this@GrandpaDogPlay)
            )
            applyCommand(ThinkingCommand(true))
        }

        override fun update(delta: Float) {
            advanceAnimation(0, delta)
        }
    }

    companion object {
        /**
         * IntRange is inclusive, so 3, 4 or 5 throws.
         */
        private val THROW_COUNT_RANGE = IntRange(3, 5)
        private val STICK_OFFSET = Vector2(-45f, 0f)
        val MIRRORED_STICK_OFFSET = Vector2(45f, 5f)
        val THROW_START_OFFSET = Vector2(-95f, -83f)
        val CATCH_OFFSET = Vector2(-36f, 70f)
        val BASE_STICK_OFFSET = Vector2(-45f, -0f)
        val THROW_IN_MOUTH_ROTATION = Vector2(-37f, -397f)
        val STICK_SCALE_RANGE = Vector2(0.75f, 0.75f)
        val SAUSAGE_OFFSET = Vector2(-9f, 5f)
        /**
         * -9 - 90 = -99.
         */
        val SAUSAGE_SHIFT_X = SAUSAGE_OFFSET.coords()[0].toInt() - 90
        /**
         * From 143 to -540 degrees, a spin of 683 degrees over the flight.
         */
        val THROW_OVER_ROTATION = Vector2(143f, -540f)
    }
}
