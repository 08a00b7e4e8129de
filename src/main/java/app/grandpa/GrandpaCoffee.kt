/*
 * Drives a grandpa who goes to a bench, sits with a cup of coffee and cycles idle animations until
 * rain or a time limit sends him home. setupStates queues the walk out, or places him directly
 * when flag 1 is set, then queues the sit and a first sniff. onInit queues the next step: either
 * another random coffee action or the get-up-and-go-home chain. A separately loaded cup skeleton
 * is attached to the hand through setHoldingCup. A rain listener clears pending actions so that
 * the next onInit takes the home branch.
 */
package app.grandpa

import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetOffsetCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import event.EventDispatcher.Event
import event.EventDispatcher.EventListener
import mood.Mood
import app.math.Interpolation
import app.math.Vector2
import rs.lib.mp.spine.SpineObject

class GrandpaCoffee(controller: GameController, actor: SpineLandscapeActor, private val mood: Mood, ordinal: Int = 0) : UmbrellaActor("grandpa_coffee", controller, actor, ordinal), EventListener<Any> {
    private var rainStarted = false
    private var coffeeActor: SpineLandscapeActor? = null
    private var holdingCup = false
    /**
     * The four animations in animNames get 1/baseSpeed instead of the inherited scale, for example
     * 0.5 when baseSpeed is 2.
     */
    private var speedFactor: Float = 1f / baseSpeed
    /**
     * Index 0 is the bench sit used by SitTask and GetupTask, and indexes 1 to 3 are the coffee
     * idles that ActionTask plays by number.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    init {
        gravityEnabled = false
        walkSpeed = 0.65f
        attachedItems.add(stage2.grandmaActor)

        // Factories for the commands this actor defines
        cmdFactory.register(ActionTask::class){
            // The first queued argument must be an Int index into animNames, as setupStates and
            // onInit pass it.
            val animIndex = it[0] as Int
            ActionTask(animIndex)
        }
        cmdFactory.register(SitTask::class){ SitTask() }
        cmdFactory.register(GetupTask::class){ GetupTask() }
    }


    override fun getSpeedScale(track: Int, anim: String): Float {
        return if (anim in animNames) speedFactor else super.getSpeedScale(track, anim)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // The cup has its own skeleton: track 0 loops idle, and track 1 loops idle_walk starting
        // at alpha 0 so updateTrackAlpha can fade it in with movement.
        coffeeActor = loadSkeleton("cup_of_coffee", "idle", 1f) {
            spineObject2?.setDefaultMix(0.5f)
            spineObject2?.setAnimation(0, "idle", true)
            spineObject2?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
        }
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == animNames[0]) {
            if (z) "rotation/0" else null
        } else super.resolveRotationAnim(walkAnim, z)
    }

    private val spineObject2: SpineObject?
        get() {
            return coffeeActor?.spine
        }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Repeating the sit blends over 0.1, and switching into the sit or the sniff idle cuts
        // with no blend; any other pair falls back to the parent.
        if (cur == next && cur == animNames[0]) return 0.1f
        val skipBlend = listOf(animNames[0], animNames[3])
        if (next in skipBlend) return 0f

        return super.getBlendDuration(cur, next)
    }

    override fun release() {
        // The cup skeleton, its hand attachment, the rain listener and the sticky bench event are
        // all cleared before the parent releases.
        coffeeActor?.dispose()
        detachItem("cup_of_coffee")
        eventQueue.removeListener(this)
        eventQueue.removeSticky("grandpa_bench")
        super.release()
    }

    fun handleRainEvent(event: Event) {
        if (event.name == "rain") {
            rainStarted = true
            // Pending coffee actions are dropped, so the next onInit sees rainStarted and queues
            // the get-up-and-go-home chain.
            removeCmdMatching({ it is ActionTask })
            queueByClass(SetModeRunAction::class, this)
        }
    }

    override fun setupStates() {
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)
        // The horizontal part comes from the bench controller for this actor and the depth is
        // fixed at 65; the same vector serves direct placement and the walk target.
        val offset = Vector2(stage2.benchController.getActorOffset(actor), 65f)
        // Flag 1 skips the walk out and sets the actor straight at node 34 plus the offset.
        if (hasFlag(1)) {
            val nodeVec = navGraph.node(34).position()
            actor.setWorldPositionXZ(nodeVec.plus(offset))
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            // A tired mood adds a stretch before walking, but only when the hands are empty.
            if (mood.isTired() && !hasHandItems()) {
                queueByClass(UmbrellaActor.StretchState::class)
            }
            queueByClass(SetOffsetCommand::class, offset)
            queueByClass(MoveCommand::class, 34, MoveCommand.MoveType.MOVE_OFFSET)
        }
        queueByClass(SitTask::class)
        queueByClass(ActionTask::class, 3)
        // holdingCup starts false, so this call attaches the cup.
        setHoldingCup(true)
        super.setupStates()
        // Only rain events are registered here, which is why onEvent can cast to Event.
        eventQueue.addListener("rain", this)
        eventQueue.dispatch(Event("grandpa_bench", this, sticky = true))
    }


    override fun updateTrackAlpha(time: Long) {
        super.updateTrackAlpha(time)
        // The alpha of the cup's walk overlay follows speed: a speed of 0.75 gives 0.5, anything
        // at or above 1.5 gives 1, and standing still gives 0.
        spineObject2?.state?.getCurrent(1)?.alpha = Interpolation.clipFloat(velocity.length() / 1.5f, 0f, 1f)
    }

    override fun onEvent(event: Any) {
        handleRainEvent(event as Event)
    }


    override fun onInit() {
        // He leaves after rain or once elapsedTime passes 180; otherwise he picks the next idle.
        if (rainStarted || elapsedTime() > 180f) {
            queueByClass(GetupTask::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        } else {
            // nextInt(1, 4) excludes 4, so this picks index 1, 2 or 3: idle, idle2 or idle_sniff.
            queueByClass(ActionTask::class, random.nextInt(1, 4))
        }
    }

    private fun setHoldingCup(value: Boolean) {
        // Returning when the value is unchanged keeps repeated calls from attaching or detaching
        // the cup twice.
        if (value == holdingCup) return

        holdingCup = value
        if (holdingCup) {
            attachItemToHand2(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            detachItem("cup_of_coffee")
        }
    }

    /**
     * Plays the bench sit once on track 0, advancing it and separating items every frame.
     */
    inner class SitTask : Command() {
        private val label = "sit"

        override val description: String get() {
            return label
        }

        override fun update3(frameDelta: Float) {
            advanceTrack(0, frameDelta)
            separateItems(frameDelta)
        }

        override fun start() {
            playTrack(0, animNames[0], false)
        }
    }

    inner class GetupTask : Command() {
        private val label = "getup"

        override val description: String get() {
            return label
        }

        override fun update3(frameDelta: Float) {
            advanceTrack(0, frameDelta)
            separateItems(frameDelta)
        }

        override fun start() {
            // Puts the cup back in hand, then replays the bench animation with different playTrack
            // flags.
            setHoldingCup(true)
            playTrack(0, animNames[0], false, false, true)
        }
    }

    inner class ActionTask(private val actionIndex: Int) : Command() {
        private val label = "action($actionIndex)"

        override val description: String get() {
            return label
        }

        override fun update3(frameDelta: Float) {
            advanceTrack(0, frameDelta)
            separateItems(frameDelta)
        }

        override fun start() {
            // Each coffee action begins by detaching the cup from the hand.
            setHoldingCup(false)
            playTrack(0, animNames[actionIndex], false)
        }
    }

    companion object {
    }
}
