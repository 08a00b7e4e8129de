/*
 * Drives the grandpa lawn-mowing scene. onStarted either places the actor or walks it out of the
 * house toward a random point between nav nodes 0 and 2, and each onInit call then queues the next
 * batch of actions from the current state. Mowing happens in strips: BeginLineAction records the
 * strip start in homePos, and MowAction pushes the body along x until it has covered its distance.
 * onInit then compares the x distance from homePos with 125 to decide whether to turn and begin a
 * new strip. The rained flag, set by the rain listener, and a turn angle over 180 both end the
 * running MowAction and make onInit queue the walk home.
 */
package app.grandpa

import action.Command
import action.DelayAction
import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.SetOffsetCommand
import action.StopMoveCommand
import action.ThinkingCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import mood.Mood
import event.EventDispatcher
import app.math.Vector2
import geometry.AlignMath.directionOf
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sqrt

class MowerActor(controller: GameController, actor: SpineLandscapeActor, private val mood: Mood, i1: Int = 0)
    : UmbrellaActor("grandpa_mow", controller, actor, i1), EventDispatcher.EventListener<Any?>
{
    companion object

    /**
     * anims
     */
    private val animNames = arrayOf(
        "mow/mow",                  //0
        "mow/mow_start2",           //1
        "mow/mow_finish2",          //2
        "mow/rotation",             //3
        "mow/mow_sweat",            //4
        "mini_scene/forgot_something", //5
    )

    /**
     * Set only by onRainEvent and never reset here; once true, MowAction ends its step and onInit
     * queues the homeward sequence instead of more mowing.
     */
    private var rained = false

    private var mowing = false
    /**
     * True attaches the mower prop to the hand with a fixed offset rotated by -162 degrees, and
     * false detaches it by name; onDeactivate calls it with false.
     */
    private fun setMowing(value: Boolean)
    {
        mowing = value
        if (mowing) {
            attachItemToHand2(0, 0, "mower", null, 0f, -1f,
                Vector2(-7f, 90f).rotate(-162f), Vector2(0f), 0f, -162f)
        }
        else {
            detachItem("mower")
        }
    }

    /**
     * generates trainsitional animations for turning on the lines
     */
    override fun buildTransitionAnims(cur: String, next: String): Array<String>?
    {
        // Only the finish clip gets custom transitions: from it, each diagonal walk is preceded by
        // the matching rotation_walk clip, any other target gets null, and every other current
        // clip falls back to the parent.
        return when {
            cur == animNames[2] ->
            {
                when
                {
                    next == "walk/diagonal_walk_45"         -> arrayOf("rotation_walk/0_to_45")
                    next == "walk/diagonal_walk_from_45"    -> arrayOf("rotation_walk/0_to_back45")
                    else                                    -> null
                }
            }
            else -> super.buildTransitionAnims(cur, next)
        }
    }

    override fun onBeforeStart()
    {
        super.onBeforeStart()
        // Creates the prop named mower that setMowing attaches and detaches.
        createSpineActor("mower", "animation", 1f)
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String?
    {
        return when {
            // A rotation clip is returned only when z is true: the mower rotation for the mow and
            // sweat clips, plain rotation/0 for finish and forgot_something, and null otherwise.
            walkAnim == animNames[0] || walkAnim == animNames[4]    -> if (z) animNames[3] else null
            walkAnim == animNames[2] || walkAnim == animNames[5]    -> if (z) "rotation/0" else null
            else                                                    -> super.resolveRotationAnim(walkAnim, z)
        }
    }

    /**
     * returns walking speed - walking speed if trimming
     */
    override fun getCurrentSpeed(): Float
    {
        // While the mow clip is on track 0, speed comes from its looping progress, track time over
        // duration modulo 1, and is nonzero only inside the 0.5957 to 0.8511 window, at 0.4 of the
        // base walk speed. Example: 6.5 s into a 4 s clip gives 0.625, so speed is 0.4 x base; at
        // 0.3 it is 0. Other clips use the parent speed, and a missing entry or name gives 0.
        val currentAnim: SpineTrackEntry? = spineObject.state.getCurrent(0)
        var currentSpeed = 0f
        if (currentAnim != null) {
            val animKey: String? = currentAnim!!.animationName
            if (animKey != null) {
                val normalizedTime = (currentAnim!!.getTrackTime() / currentAnim!!.trackDuration) % 1f

                when (animKey) {
                    animNames[0] -> {
                        if (normalizedTime >= 0.59574467f && normalizedTime <= 0.85106385f) {
                            currentSpeed = getWalkSpeedBase() * 0.4f
                        }
                    }
                    else -> {
                        currentSpeed = super.getCurrentSpeed()
                    }
                }
            }
        }
        return currentSpeed
    }
    /**
     * queues default actions
     */
    override fun onInit()
    {
        // True only when track 0 already plays the mow clip, which separates continuing a strip
        // from starting the first one.
        val trimming    = setOf(animNames[0]).contains(getTrackAnims()[0])

        // On rain or a turn angle over 180, the finish clip plays, ShowMowerAction(true) keeps the
        // mower in hand, and the actor routes to node 2, waits for the door, goes home and ends.
        if (rained || getTurnAngle() > 180f) {
            queueByClass(PlayAnimationCommand::class, animNames[2])
            queueByClass(ShowMowerAction::class, true)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        }
        else {
            // A sweat clip is queued when the random draw falls below sqrt(1 - mood level). For
            // example, level 0.75 gives sqrt(0.25) = 0.5, so any draw under 0.5 queues it.
            val noSweat = sqrt(1f - mood.level())
            val randomValue = getRandom().nextFloat()
            val sweat = randomValue < noSweat

            if (trimming) {
                // The signed x distance from the strip start picks the step. Example: a start at x
                // 100 with the body at 260 gives 160 > 125, so the actor turns with 0 and begins a
                // new strip; -160 turns with 1; within 125 either way it keeps mowing.
                val signedDeltaX = body.worldX - homePos.toArray()[0]
                val beginNewLine = signedDeltaX > 0f && abs(signedDeltaX) > 125f
                val beginNewLine1 = signedDeltaX < 0f && abs(signedDeltaX) > 125f

                if (beginNewLine) {
                    if (sweat) queueByClass(PlayAnimationCommand::class, animNames[4])
                    queueByClass(HandHeadActor.TurnAction::class, 0)
                    queueByClass(BeginLineAction::class)
                    queueByClass(MowAction::class, 150)
                }
                else if (beginNewLine1) {
                    if (sweat) queueByClass(PlayAnimationCommand::class, animNames[4])
                    queueByClass(HandHeadActor.TurnAction::class, 1)
                    queueByClass(BeginLineAction::class)
                    queueByClass(MowAction::class, 150)
                }
                else {
                    // Splitting the 150 into two 75-unit MowActions places the sweat clip
                    // mid-strip without changing the total length.
                    if (sweat) {
                        queueByClass(MowAction::class, 75)
                        queueByClass(PlayAnimationCommand::class, animNames[4])
                        queueByClass(MowAction::class, 75)
                    }
                    else {
                        queueByClass(MowAction::class, 150)
                    }
                }
            }
            else {
                // start trimming
                queueByClass(ShowMowerAction::class, false)
                // This follows ShowMowerAction(false), which detaches the mower from the hand, so
                // the start clip plays without it; BeginLineAction then takes the current position
                // as the strip start.
                queueByClass(PlayAnimationCommand::class, animNames[1])
                queueByClass(BeginLineAction::class)
                if (sweat) {
                    queueByClass(MowAction::class, 75)
                    queueByClass(PlayAnimationCommand::class, animNames[4])
                    queueByClass(MowAction::class, 75)
                }
                else {
                    queueByClass(MowAction::class, 150)
                }
            }
        }
    }


    /**
     * Strip start, written by BeginLineAction and read by onInit; only its x is used.
     */
    private var homePos = Vector2(0f,0f)

    /**
     * Applies setMowing in start and switches straight to ThinkingCommand, so the action takes no
     * frames.
     */
    inner class ShowMowerAction(private val shown: Boolean): Command()
    {
        private val label = "showMower"
        override val description: String get() { return label }

        override fun start()
        {
            setMowing(shown)
            setStateByClass(ThinkingCommand::class)
        }
    }

    /**
     * Stores the current world position in homePos and finishes at once, so later onInit calls
     * measure the strip from here.
     */
    inner class BeginLineAction: Command()
    {
        private val label = "beginLine"
        override val description: String get() { return label }

        override fun start()
        {
            homePos = getWorldPos2D()
            setStateByClass(ThinkingCommand::class)
        }
    }

    /**
     * X where the running MowAction started; each MowAction overwrites it in start.
     */
    private var mowTarget = Vector2(0f,0f)

    /**
     * Plays the mow clip looping and moves the body along x until it is at least distanceLimit
     * from its start x, unless rain or a turn angle over 180 ends it early.
     */
    inner class MowAction(private val distanceLimit: Int): Command()
    {
        private val label = "mows($distanceLimit)"
        override val description: String get() { return label }

        override fun start()
        {
            mowTarget = getWorldPos2D()
            this@MowerActor.playAnimation(0, animNames[0], true)
        }

        override fun update3(delta: Float)
        {
            // Force runs along x only, signed by the facing that directionOf returns. In the still
            // part of the mow cycle getCurrentSpeed is 0, so a fixed 6 frames replaces
            // getTurnTime.
            val forwardSign = directionOf(getDirection2())
            val forward = forwardSign
            val baseSpeed = getCurrentSpeed()
            val axisSpeed = baseSpeed * forward
            val turnTimeFrames = if (baseSpeed > 0f) getTurnTime() else 6f
            applyForce(Vector2(axisSpeed, 0f), turnTimeFrames, delta)

            // Example: a step that starts at x 400 with limit 150 finishes once x reaches 550 or
            // 250.
            val distanceSinceStart = abs(body.worldX - mowTarget.toArray()[0])
            val stepFinished = rained || getTurnAngle() > 180f || distanceSinceStart >= distanceLimit
            if (stepFinished) {
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    override fun getSpeedScale(i1: Int, name: String): Float
    {
        // Own clips use timeScale4, the inverse of the base speed refreshed in onUpdate; base
        // speed 2 plays them at 0.5.
        return if (animNames.contains(name)) timeScale4 else {
            super.getSpeedScale(i1, name)
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float
    {
        return when {
            // Leaving the finish clip blends in 0.1 and entering the start clip cuts with no
            // blend; the first match wins, so finish to start uses 0.1.
            setOf(animNames[2]).contains(cur) -> {
                0.1f
            }
            setOf(animNames[1]).contains(next) -> {
                0f
            }

            else -> {
                super.getBlendDuration(cur, next)
            }
        }
    }

    override fun onStarted()
    {
        // r is drawn from [0.4, 0.6), so v2 is 40 to 60 percent of the vector from node 2 to node
        // 0. Example: node 0 at x 1000, node 2 at x 200 and r 0.5 give v2 x 400, and with flag 1
        // the actor is placed at x 600 facing direction 2.
        val r = 0.4f + (getRandom().nextFloat()) * 0.2f

        val nn = getNavGraph()
        val n0 = nn.getNode(0)
        val p0 = n0.getPosition()
        val n2 = nn.getNode(2)
        val p2 = n2.getPosition()
        val v2 = (p0 - p2) * r

        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        if (hasFlag(1)) {
            val vt = p0-v2
            body.worldX = vt.toArray()[0]
            body.worldZ = vt.toArray()[1]
            setDirection(2)
        }
        else {
            // About one start in five first runs queueIdleActions, a trip out and back home,
            // before the mowing walk-out queued below.
            if (getRandom().nextInt(5) == 0) {
                queueIdleActions()
            }
            queueByClass(ShowMowerAction::class, true)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            if (mood.isCheerful() && !hasHandItems()) {
                queueByClass(StretchState::class)
            }
            // The offset v2 is queued ahead of a MOVE_OFFSET move with node 0, and the actor then
            // turns with 1.
            queueByClass(SetOffsetCommand::class, v2.copy())
            queueByClass(MoveCommand::class, 0, MoveCommand.MoveType.MOVE_OFFSET)
            queueByClass(HandHeadActor.TurnAction::class, 1)
        }
        super.onStarted()
        // The rain listener is added only after super.onStarted, and onDeactivate unregisters it.
        getEventQueue().addListener("rain", this)
    }

    private var timeScale4 = 1f

    override fun onUpdate(timeFrames: Long)
    {
        // Recomputed before super.onUpdate so that speed scaling in this frame sees the current
        // base speed.
        timeScale4 = 1f / getBaseSpeed()
        super.onUpdate(timeFrames)
    }


    /**
     * onRain
     */
    fun onRainEvent(event: EventDispatcher.Event)
    {
        if (event.name == "rain") {
            rained = true
        }
    }

    override fun onEvent(event: Any?)
    {
        // Every delivered event is cast to EventDispatcher.Event, and onRainEvent then filters it
        // by name.
        onRainEvent(event as EventDispatcher.Event)
    }

    override fun onDeactivate()
    {
        super.onDeactivate()
        getEventQueue().unregister(this)
        setMowing(false)
    }

    /**
     * Goes out, optionally stretches when cheerful with empty hands, stops, plays
     * forgot_something, turns with 0, goes back home and waits 1000 before the rest of the queue
     * runs.
     */
    private fun queueIdleActions()
    {
        queueByClass(HandHeadActor.HomeOutAction::class, 0)
        if (mood.isCheerful() && !hasHandItems()) {
            queueByClass(UmbrellaActor.StretchState::class)
        }
        queueByClass(StopMoveCommand::class)
        queueByClass(PlayAnimationCommand::class, animNames[5])
        queueByClass(HandHeadActor.TurnAction::class, 0)
        queueByClass(WaitDoorAction::class)
        queueByClass(HandHeadActor.HomeInAction::class)
        queueByClass(DelayAction::class, 1000)
    }

    init
    {
        // Each factory rebuilds its action from the queueByClass arguments by position, so
        // ShowMowerAction needs a Boolean and MowAction an Int as the first argument, or the cast
        // throws.
        directionLocked = true
        // factories for the actions queued by class
        getActionFactory().register(BeginLineAction::class) { BeginLineAction() }
        getActionFactory().register(ShowMowerAction::class) { ShowMowerAction(it[0] as Boolean) }
        getActionFactory().register(MowAction::class) { MowAction(it[0] as Int) }
    }
}
