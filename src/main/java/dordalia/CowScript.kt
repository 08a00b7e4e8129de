/*
 * Drives one cow on the village pasture as a Spine walking actor. doStart places the cow according
 * to its start type and queues its first commands. After that, onInit keeps choosing between
 * roaming to random pasture nodes and grazing in single steps, and sends the cow away once
 * elapsedTime exceeds 180. Track 0 carries walking and stepping, while tracks 1 and 2 get idle and
 * grass animations from the two stepTimers; playAnimation arms or stops these timers, and doTick
 * and the step actions poll them. Milk events take the cow to a milking spot and back, and the
 * milking flag stops onInit from queueing commands in the meantime.
 */
package dordalia

import action.Command
import action.DelayAction
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import action.StayAction
import action.StopMoveCommand
import action.ThinkingCommand
import app.actor.SpineWalkActor
import actor2.SpineLandscapeActor
import random.WeightedChooser
import event.EventDispatcher
import geometry.AlignMath
import geometry.Platform
import app.cow.MilkingCow as ScriptGrandmaMilkCow
import app.math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class CowScript(actor: SpineLandscapeActor, private var startType: Int) : SpineWalkActor("cow", actor), EventDispatcher.EventListener<Any> {
    var variant: String? = null
    private var milking = false

    /**
     * Element 0 times track 1 (tail and stay idles) and element 1 times track 2 (grass pinching).
     * A timestamp of 0 marks a timer as not armed.
     */
    private var stepTimers = Array(2) { StepTimer(0f, 0) }
    /**
     * Indices matter: 0 and 1 are the step animations on track 0, 2 loops on track 2, 4 ends step
     * grazing, and 5 to 8 are the tail idles for track 1.
     */
    private val animationNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "idle/head_moo", "idle/head_up", "idle/tail_1", "idle/tail_2", "idle/tail_3", "idle/tail_4")

    init {
        setTurnLimit(1f)
        walkSpeedBase = 100f
        stepLength = 1.333f
        blendIn = 1f
        blendOut = 1f
        setTurnTime(4f)
        // Navigation is limited to the pasture nodes plus node 25, which handleMilkEvent treats as
        // a milking position.
        setNavGraph(village.graph.createSubGraph(village.pastureNodes + 25))
        // Registration lets queueByClass build each inner action; TurnAction takes the first
        // queued argument.
        cmdFactory.register(TurnAction::class) { t: Array<Any?> -> TurnAction(t[0] as Int) }
        cmdFactory.register(WalkStep1Action::class) { _ -> WalkStep1Action() }
        cmdFactory.register(WalkStep2Action::class) { _ -> WalkStep2Action() }
        cmdFactory.register(WalkPastureStopAction::class) { _ -> WalkPastureStopAction() }
        cmdFactory.register(SlowWalkAction::class) { _ -> SlowWalkAction() }
    }

    /**
     * Takes a 1-based track number. Backdating by one second with a zero gap makes updateMode(2)
     * fire this timer once one second exceeds the length of the track's current animation. With
     * the track empty that length is 0, so the timer fires on the next poll.
     */
    private fun resetStepTimer(i: Int) {
        stepTimers[i - 1].timestamp = Platform.currentTimeMillis() - 1000
        stepTimers[i - 1].amount = 0f
    }

    // 0: arm the idle timers, 1: stop the idle tracks, 2: play idle animations whose time has come
    private fun updateMode(mode: Int) {
        when (mode) {
            0 -> {
                // Only an unarmed timer is armed, so repeated calls while walking keep the running
                // countdown.
                if (stepTimers[0].timestamp == 0L) {
                    stepTimers[0].timestamp = Platform.currentTimeMillis()
                    // If nextFloat yields f in [0, 1), the gap is 8 + (4 * f).toInt(), a whole
                    // number of seconds from 8 to 11; for example, f = 0.6 gives 10.
                    stepTimers[0].amount = stepRange.start + ((stepRange.endInclusive - stepRange.start) * lazyStateMachine.nextFloat()).toInt()
                }
                if (stepTimers[1].timestamp == 0L) {
                    stepTimers[1].timestamp = Platform.currentTimeMillis()
                    // The first grass pinch waits between 1 and 3 seconds.
                    stepTimers[1].amount = 1f + Random.nextFloat() * 2f
                }
            }
            1 -> {
                for ((si, s) in stepTimers.withIndex()) run {
                    val i = si + 1
                    stopTrack(i, .2f)
                    // Zeroing disarms the timer, so the next mode 0 starts a fresh countdown.
                    s.timestamp = 0
                }
            }
            2 -> {
                val t = Platform.currentTimeMillis()
                for ((si, s) in stepTimers.withIndex()) {
                    val i = si + 1
                    if (s.timestamp == 0L) continue
                    val unit = tracks[i]
                    // Length of the animation now on that track, or 0 when the track is empty.
                    val duration = if (unit != null) unit.getAnimationEnd() - unit.getAnimationStart() else 0f
                    // This holds the seconds elapsed since the timer was stamped.
                    val timeLeft = (t - s.timestamp) * 1e-3f
                    // The timer fires once elapsed time minus the animation length passes the gap.
                    // For example, 12 s elapsed with a 2 s tail animation and a 9 s gap gives 10 >
                    // 9, so a new idle plays.
                    val hasEnded = timeLeft - duration > s.amount
                    if (!hasEnded) continue
                    when (i) {
                        1 -> {
                            // Picks uniformly among the four tail idles and walk/stay, played once
                            // without looping.
                            val animName = listOf(animationNames[5], animationNames[6], animationNames[7], animationNames[8], "walk/stay")
                            playAnimation(i, animName.random(Random), false, false)
                            s.amount = stepRange.start + ((stepRange.endInclusive - stepRange.start) * lazyStateMachine.nextFloat()).toInt()
                        }
                        2 -> {
                            val trackAnim = trackAnims[0]
                            // Grazing starts only while track 0 shows a step or walk/stay;
                            // otherwise the timer is just restamped with a new 2 to 4 second gap.
                            if (trackAnim == animationNames[0] || trackAnim == animationNames[1] || trackAnim == "walk/stay") {
                                playAnimation(i, animationNames[2], true, false)
                            }
                            s.amount = 2f + Random.nextFloat() * 2f
                        }
                    }
                    s.timestamp = Platform.currentTimeMillis()
                }
            }
        }
    }

    override fun getMoveAnimations(): Set<String> {
        val result = super.getMoveAnimations()
        // Adding the step animations makes the base class count them as movement.
        return result + setOf(animationNames[0], animationNames[1])
    }

    override fun getCurrentSpeed(): Float {
        var result = 0f
        var trackEntry = spineObject.getState().getCurrent(0)
        if (trackEntry != null) {
            val animName = trackEntry.getAnimationName()
            if (animName != null) {
                val leftTime = trackEntry.getTrackTime()
                // Fraction of the step animation played so far.
                val normalTime = leftTime / trackEntry.getTrackDuration()
                if (setOf(animationNames[0], animationNames[1]).contains(animName)) {
                    // A step moves the cow only during its first 80%. With walkSpeedBase 100 the
                    // speed is 50 until then and 0 for the rest.
                    result = if (normalTime < .8f) walkSpeedBase * .5f else 0f
                } else {
                    result = super.getCurrentSpeed()
                }
            }
        }
        // Stays 0 when track 0 is empty or its animation has no name.
        return result
    }

    override fun doFinish() {
        eventQueue.unsubscribe(this)
        super.doFinish()
        // Runs after super.doFinish so that idle tracks 1 and 2 are stopped and both timers
        // disarmed.
        updateMode(1)
    }

    override fun playAnimation(track: Int, name: String, loop: Boolean, reset: Boolean, queued: Boolean, blendTime: Float): SpineTrackEntry? {
        // The track 0 entry is captured before the call, so only a real change on track 0 rearms
        // or stops the idle timers.
        val oldEntry = tracks[0]
        val newEntry = super.playAnimation(track, name, loop, reset, queued, blendTime)
        if (track == 0 && oldEntry != tracks[0]) {
            // Walking, standing and stepping allow idles on tracks 1 and 2; any other track 0
            // animation, such as a turn, stops them.
            if (setOf("walk/default", "walk/stay", animationNames[0], animationNames[1]).contains(trackAnims[0])) {
                updateMode(0)
            } else {
                updateMode(1)
            }
        }
        return newEntry
    }

    override fun doStart() {
        // The cow starts hidden. This method shows it only for far_graze, and TurnAction also
        // makes it visible.
        glActor.setVisible(false)
        setMoveSpeed(walkSpeedBase)
        when (startType) {
            0 -> {
                // Start type 0 with far_graze uses a fixed spot at x 700 at the pasture's depth.
                // The cow then walks slowly through five rounds of step, 5 s pause, step, 5 s
                // pause.
                if (variant == "far_graze") {
                    glActor.setWorldZ(navGraph.getNode((village.pastureNodes.first().toInt())).getPosition().toArray()[1])
                    glActor.setWorldX(700f)
                    setDirection(1)
                    resetState()
                    queueByClass(SlowWalkAction::class)
                    for (i in 0..4) {
                        queueByClass(WalkStep1Action::class)
                        queueByClass(DelayAction::class, 5000)
                        queueByClass(WalkStep2Action::class)
                        queueByClass(DelayAction::class, 5000)
                    }
                } else {
                    // Otherwise, start type 0 enters from the right: the stage width converted to
                    // container coordinates puts the cow at the right screen edge.
                    val origin = Vector2(landscape.getView().stage.getWidth(), 0f)
                    glActor.setWorldZ(navGraph.getNode((village.pastureNodes.first().toInt())).getPosition().toArray()[1])
                    glActor.setScreenX(container.globalToLocal(origin, origin).toArray()[0])
                    var targetX = 39
                    // Keeps the last node, in pasture list order, seen before the first node at or
                    // right of the cow. Node 39 is used if the first node already qualifies.
                    for (x in village.pastureNodes) {
                        if (navGraph.getNode((x.toInt())).getPosition().toArray()[0] >= glActor.getWorldX()) break
                        targetX = x.toInt()
                    }
                    // The start is pushed 100 further right in world x before the cow walks in.
                    glActor.setWorldX(glActor.getWorldX() + 100f)
                    setDirection(1)
                    resetState()
                    queueByClass(MoveCommand::class, targetX, MoveCommand.MoveType.MOVE)
                    queueByClass(SlowWalkAction::class)
                }
            }
            1 -> {
                // Start type 1 mirrors this from the left edge: it scans the pasture list
                // backwards, defaults to node 31 and starts 100 further left.
                glActor.setWorldZ(navGraph.getNode((village.pastureNodes.first().toInt())).getPosition().toArray()[1])
                glActor.setScreenX(container.globalToLocal(Vector2(0f, 0f)).toArray()[0])
                var targetX = 31
                for (x in village.pastureNodes.reversed()) {
                    if (navGraph.getNode(x.toInt()).getPosition().toArray()[0] <= glActor.getWorldX()) break
                    targetX = x.toInt()
                }
                glActor.setWorldX(glActor.getWorldX() - 100f)
                setDirection(2)
                resetState()
                queueByClass(MoveCommand::class, targetX, MoveCommand.MoveType.MOVE)
                queueByClass(SlowWalkAction::class)
            }
            2 -> {
                // Start type 2 begins 150 left of node 11 and routes to node 42 with an offset.
                glActor.setWorldPositionXZ(navGraph.getNode(11).getPosition())
                glActor.setWorldX(glActor.getWorldX() - 150f)
                setDirection(2)
                resetState()
                queueByClass(RouteToNodeOffsetAction::class, 42, true)
            }
            else -> {
                throw IllegalArgumentException("Unknown start type: " + startType)
            }
        }
        super.doStart()
        resetState()
        // Subscribes only once started; doFinish unsubscribes, and onEvent sends both events to
        // handleMilkEvent.
        eventQueue.subscribe("cow_init_milk", this)
        eventQueue.subscribe("cow_finish_milk", this)
        if (variant == "far_graze") {
            glActor.setVisible(true)
        }
    }

    override fun doTick(millis: Long) {
        super.doTick(millis)
        val dt = millis * .001f
        // Idle animations keep being polled while the cow pauses, moves or stands.
        if (currentCmd is DelayAction) {
            applyForce(Vector2(.0f), 6f, dt)
            updateMode(2)
        }
        if (currentCmdType == MoveCommand::class || currentCmd is StayAction) {
            updateMode(2)
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        return when {
            cur == "walk/default" && next == "walk/turn" -> .2f
            cur == "walk/default" && next == "walk/end" -> .1f
            // Cases are checked in order. So walk/default to walk/turn takes 0.2, not the general
            // 0.35 for turns, and any blend into or out of grass pinching takes 0.8 unless an
            // earlier pair matched.
            cur == animationNames[2] || next == animationNames[2] -> .8f
            cur == "walk/default" && next.startsWith("idle/") -> .25f
            next == animationNames[0] -> .2f
            next == "walk/turn" -> .35f
            else -> super.getBlendDuration(cur, next)
        }
    }

    fun handleMilkEvent(event: EventDispatcher.Event) {
        if (logging) {
            p("===" + glActor.getName() + ".onEvent(" + event.type + ")")
        }
        when (event.type) {
            "cow_init_milk" -> {
                // event.data carries bit flags, and only the lowest bit is tested below.
                val flags = event.data.toUInt()
                val milkingCow = event.sender as ScriptGrandmaMilkCow
                // Set before anything is queued, so onInit adds nothing while milking lasts.
                milking = true
                refreshState()
                // bit 1: the cow is placed at the milking spot right away
                if ((flags and 1u) != 0u) {
                    // Places the cow at the milking node plus the MilkingCow's cowOffset, facing
                    // direction 2, and keeps it standing.
                    glActor.setWorldPositionXZ(village.graph.getNode(milkingCow.milkPosition).getPosition().add(milkingCow.cowOffset))
                    resetTracks()
                    setDirection(2)
                    resetState()
                    queueByClass(StayAction::class, true)
                    setStateByClass(ThinkingCommand::class)
                } else {
                    // Side shift added to the offset's x: +60 for positions 25 and 42, -60
                    // elsewhere.
                    val dx = when (milkingCow.milkPosition) {
                        25, 42 -> 60f
                        else -> -60f
                    }
                    queueByClass(SetOffsetCommand::class, milkingCow.cowOffset.toArray()[0] + dx, milkingCow.cowOffset.toArray()[1])
                    if (milkingCow.milkPosition == 25) {
                        // For position 25, the cow is first placed 190 left of and 100 below node
                        // 11 in x and z, then walks to the milking node with the offset.
                        glActor.setWorldPositionXZ(navGraph.getNode(11).getPosition().add(Vector2(-190f, -100f)))
                        setDirection(2)
                        resetState()
                        queueByClass(MoveCommand::class, milkingCow.milkPosition, MoveCommand.MoveType.MOVE_OFFSET)
                        queueByClass(StopMoveCommand::class)
                        queueByClass(StayAction::class, true)
                        setStateByClass(ThinkingCommand::class)
                    } else {
                        // For other positions, the cow routes from where it stands, then stops and
                        // stays.
                        queueByClass(RouteToNodeOffsetAction::class, milkingCow.milkPosition, true)
                        queueByClass(StopMoveCommand::class)
                        queueByClass(StayAction::class, true)
                    }
                }
            }
            "cow_finish_milk" -> {
                // Clearing the flag lets onInit resume; after a 1.5 s pause the cow walks back to
                // node 31.
                milking = false
                refreshState()
                queueByClass(DelayAction::class, 1500)
                queueByClass(MoveCommand::class, 31, MoveCommand.MoveType.MOVE)
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    override fun onEvent(e: Any) {
        handleMilkEvent(e as EventDispatcher.Event)
    }

    override fun onInit() {
        if (variant == "far_graze") return
        if (milking) return
        // Once elapsedTime exceeds 180, the cow leaves: it turns first if facing direction 1, then
        // routes to node 32 and ends.
        if (elapsedTime > 180.0f) {
            if (direction2 == 1) {
                queueByClass(TurnAction::class, 1)
            }
            queueByClass(RouteToNodeAction::class, 32)
            queueByClass(EndAction::class)
            return
        }
        // With weights 2 and 1, roaming is picked with probability 2/3 and step grazing with 1/3.
        when (WeightedChooser(arrayOf(Pair(2f, 0), Pair(1f, 1))).choose()) {
            0 -> {
                val startNode = navGraph.findNearestNode(worldPos2D, village.pastureNodes.toSet())
                var endNode = startNode
                // Draws random pasture nodes until one differs from the start, so the route leads
                // elsewhere.
                while (endNode == startNode) endNode = village.pastureNodes.random(Random).toInt()
                addRouteSegments(startNode, endNode)
                queueByClass(StopMoveCommand::class)
            }
            1 -> {
                // Seven rounds of two steps, each followed by a pause from
                // lazyStateMachine.nextInt(2000, 10000).
                for (i in 0 until 7) {
                    queueByClass(WalkStep1Action::class)
                    queueByClass(DelayAction::class, lazyStateMachine.nextInt(2000, 10000))
                    queueByClass(WalkStep2Action::class)
                    queueByClass(DelayAction::class, lazyStateMachine.nextInt(2000, 10000))
                }
                // Grazing ends with head_up played on track 2.
                queueByClass(WalkPastureStopAction::class)
            }
        }
    }

    inner class TurnAction(private val index: Int) : Command() {
        override val description = "turn"

        override fun start() {
            glActor.setVisible(true)
            switchToWalk()
            // Plays the turn for the current move mode, for example walk/turn.
            playAnimation(0, moveMode + "/turn", false)
        }

        override fun update3(dt: Float) {
            applyForce(Vector2(.0f), 4f, dt)
            val trackEntry = tracks[0]
            // When the turn has played out or track 0 is empty, the new direction is taken from
            // mapping direction2 and the cow returns to thinking.
            if (trackEntry == null || trackEntry.isComplete()) {
                setDirection(AlignMath.mapAlignment(direction2))
                resetState()
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    inner class WalkPastureStopAction : Command() {
        override val description = "walkPastureStop"

        override fun start() {
            // Plays head_up once on track 2 and advances the walk on that track every update.
            playAnimation(2, animationNames[4], false)
        }

        override fun update3(dt: Float) {
            advanceWalk(2, dt)
        }
    }

    inner class WalkStep1Action : Command() {
        override val description = "walkStep1"

        override fun start() {
            playAnimation(0, animationNames[0], false)
            // Arms the grass timer so that updateMode(2) in update3 can start grazing on track 2
            // almost at once, since track 0 now shows a step.
            resetStepTimer(2)
        }

        override fun update3(dt: Float) {
            advanceWalk(0, dt)
            updateMode(2)
        }
    }

    inner class WalkStep2Action : Command() {
        override val description = "walkStep2"

        override fun start() {
            playAnimation(0, animationNames[1], false)
        }

        override fun update3(dt: Float) {
            advanceWalk(0, dt)
            updateMode(2)
        }
    }

    inner class SlowWalkAction : Command() {
        override val description = "setSlowWalk"

        override fun start() {
            // Sets walkSpeed to 0.6 and, if walk/default is already playing, rescales that track
            // at once. The action finishes in the same call, so it only changes settings.
            walkSpeed = .6f
            if (trackAnims[0] == "walk/default") {
                tracks[0]?.setTimeScale(baseSpeed * timeScale)
            }
            finish()
        }
    }

    /**
     * amount is a gap in seconds and timestamp is in milliseconds, with 0 meaning not armed.
     */
    class StepTimer(var amount: Float, var timestamp: Long)

    companion object {
        /**
         * Range that track 1's idle gaps are drawn from.
         */
        private val stepRange = 8f..12f
    }
}
