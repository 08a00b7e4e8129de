/*
 * Drives a dog actor through one of six scripted entrances near the bench, a random walk along a
 * five-node path, and an exit from the scene. onStart resolves startType and queues either the
 * inner entrance states or plain move and turn commands. Each inner state moves the actor in
 * update3 and switches to ThinkingCommand when finished. The entrance states share walkedDistance
 * and progress: start() sums the durations of the keyframe tracks it plays, and update3 adds
 * elapsed time until progress * baseSpeed reaches that sum. onInit queues 5 to 9 random hops with
 * idle actions, then an exit move and EndAction, while beware_road events steer the dog off the
 * road.
 */
package app.dog

import action.Command
import action.DelayAction
import action.EndAction
import action.MoveCommand
import action.MoveCommand.MoveType
import action.PlayAnimationCommand
import action.SetOffsetCommand
import action.StartMoveCommand
import action.StopMoveCommand
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import event.EventDispatcher
import random.WeightedChooser
import math.BoneTransform
import app.math.Vector2
import script.Script
import rs.core.log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

// Dog that enters near the bench, wanders between path nodes and then leaves the scene.
class BenchEntranceScript(actor: SpineLandscapeActor, startType: Int) : DogActor(actor) {
    /**
     * -1 means onStart picks the type; 0 to 5 select an entrance in onStart, and any other value
     * makes onStart throw.
     */
    var startType = startType
        private set
    /**
     * Holds the summed track durations from playScriptEntry rather than a distance, and is reset
     * by each entrance state's start(); the update3 methods divide by it to get t.
     */
    private var walkedDistance = 0f
    /**
     * Elapsed deltaSized since the current entrance state started.
     */
    private var progress = 0f
    /**
     * RunInState steers toward this point, and its image-space position fixes the velocity set in
     * RunInState.start.
     */
    private val leftTarget = Vector2(-407.81247f, 410f)
    private val rightTarget = Vector2(312.49997f, 410f)
    /**
     * Set only by start type 4; it switches getPathIndices to the right-side nodes and selects the
     * right-side exit in onInit.
     */
    private var fromRight = false

    init {
        cmdFactory.register(RunInState::class) { RunInState() }
        cmdFactory.register(TurnPassiveState::class) { TurnPassiveState() }
        cmdFactory.register(TurnRunLeftState::class) { TurnRunLeftState() }
        cmdFactory.register(RunInMirroredState::class) { RunInMirroredState() }
        cmdFactory.register(TurnRunRightState::class) { TurnRunRightState() }
        cmdFactory.register(BenchLifeState::class) { BenchLifeState() }
    }

    // plays a keyframe animation on track 0 and adds its duration to the total
    private fun playScriptEntry(s: String) {
        // A missing animation adds nothing, so the total counts only tracks that actually started.
        walkedDistance += playScript(s)?.trackDuration ?: 0f
    }

    private fun playScript(s: String) = playKeyframesByName(0, s, false, true)


    /**
     * chooseNextPath and onInit treat positions 0 to 4 in this array as the path; the values are
     * nav-node ids passed to MoveCommand.
     */
    private fun getPathIndices() : Array<Int> {
        return if (fromRight)
            arrayOf(15, 11, 29, 30, 31)
        else
            arrayOf(5, 0, 23, 1, 21)
    }

    /**
     * Direction 2 means toward higher array positions and 1 toward lower ones. The loops draw
     * positions until one fits: ahead of index when moving forward with room left, behind it when
     * moving backward with room left, otherwise any position but index. They always end because
     * the array has five entries. For example, index 4 with direction 2 falls to the last branch,
     * picks 0 to 3, and returns direction 1. The method returns the new position and direction,
     * which onInit feeds into the next call.
     */
    private fun chooseNextPath(index: Int, direction: Int, random: Random): Pair<Int, Int> {
        // choose a new index, excluding current index
        var nextIndex = index
        if (direction == 2 && index < getPathIndices().size - 1) {
            while (nextIndex <= index) { // keep moving forward while there is room
                nextIndex = random.nextInt(getPathIndices().size)
            }
        }
        else if (direction == 1 && index > 0) {
            while (nextIndex >= index) { // keep moving backward while there is room
                nextIndex = random.nextInt(getPathIndices().size)
            }
        }
        else {
            while (nextIndex == index) { // any other index
                nextIndex = random.nextInt(getPathIndices().size)
            }
        }
        // After the loops nextIndex never equals index, so only the two directions can result.
        val newDirection = if (nextIndex > index) 2 else 1
        // A turn is queued only when the direction flips, and it follows the two wait commands.
        if (newDirection != direction) {
            queueCommandOf(WaitTailCommand::class)
            queueCommandOf(WaitHeadCommand::class)
            queueCommandOf(TurnCommand::class, (geometry.AlignMath.directionOf(newDirection) + 1) / 2)
        }
        // The weights total 9.75. Result 0 matches no branch below, so only the move is queued.
        when (WeightedChooser(
            arrayOf(
                Pair(2.0f, 0), // no idle action
                Pair(1f, 1), // scratch
                Pair(1.5f, 2), // lay down
                Pair(.75f, 3), // dig
                Pair(.5f, 4), // howl
                Pair(.5f, 5), // bark
                Pair(1f, 6), // sniff
                Pair(1f, 7), // shake
                Pair(1.5f, 8), // sit
            )
        ).choose()) {
            1 -> { // scratch
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(PlayAnimationCommand::class, "idle/seat_start")
                    // Delays draw 10000 to 30000 inclusive from the default Random, not from the
                    // random argument.
                    queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
                queueCommandOf(ScratchCommand::class)
                queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
            }

            2 -> { // lay down
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(PlayAnimationCommand::class, "idle/seat_start")
                    queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
                queueCommandOf(PlayAnimationCommand::class, "idle/lie_down")
                queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
            }

            3 ->  { // dig
                queueCommandOf(WaitHeadCommand::class)
                // nextInt(3) yields 0, 1 or 2, so exactly one of these branches runs.
                when(random.nextInt(3)) {
                    0 -> queueCommandOf(PlayAnimationCommand::class, "idle/digs_active", true)
                    1 -> queueCommandOf(PlayAnimationCommand::class, "idle/digs", true)
                    2 -> {
                        queueCommandOf(PlayAnimationCommand::class, "idle/digs_active", true)
                        queueCommandOf(PlayAnimationCommand::class, "idle/digs", true)
                    }
                }
            }

            4 -> { // howl
                queueCommandOf(WaitHeadCommand::class)
                    queueCommandOf(PlayAnimationCommand::class, "idle/seat_start")
                    queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
                queueCommandOf(HowlCommand::class, 0)
                queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
            }


            5 -> { // bark
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(BarksCommand::class)
            }

            6 -> { // sniff
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(PlayAnimationCommand::class, "idle/sniffing", true)
            }

            7 -> { // shake
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(PlayAnimationCommand::class, "idle/shakes_off", true)
            }

            8 -> { // sit
                queueCommandOf(WaitHeadCommand::class)
                queueCommandOf(PlayAnimationCommand::class, "idle/seat_start")
                queueCommandOf(DelayAction::class, Random.nextInt(IntRange(10000, 30000)))
            }
        }
        // The idle commands are queued ahead of this move, so the dog finishes them before walking
        // to the chosen node.
        queueCommandOf(MoveCommand::class, getPathIndices()[nextIndex], MoveType.MOVE)
        return Pair(nextIndex, newDirection)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        // The renderer is invalidated for every event, before the superclass handles it.
        if (logging) { log("===${actor.name}.onEvent(${event.type})") }
        landscape.view().renderer().invalidate()
        super.onEvent(event)
        when (event.type) {
            "beware_road" -> {
                // A dog carrying a stick ignores the road warning.
                if (isCarryingStick) return
                val goal = navGraph.path(stage2.roadPathId()).closestPoint(worldPos2D)
                // Only the second coordinate is compared, giving the signed offset from the
                // closest road point.
                val distance = worldPos2D.coords()[1] - goal.coords()[1]
                // The push keeps the dog's current side, and an offset of exactly 0 counts as the
                // positive side.
                val direction = if (distance < 0) -20 else 20
                
                // only react when within 20 units of the road
                if (Math.abs(distance) <= Math.abs(direction)) {
                    // This works out to the road point plus direction. For example, offset -5
                    // gives direction -20 and zTarget = worldZ - 15, which is 20 below the road.
                    zTarget = actor.worldZ + (direction - distance)
                    zRemaining = 2.0f
                    
                    val endNodeIndex = stage2.findNodeAlong(worldPos2D, direction2, 250f)
                    // zTarget and zRemaining are already set when no node lies within 250 along
                    // direction2, and nothing is queued.
                    if (endNodeIndex < 0) return
                    // Current tracks are cancelled before the escape move is queued, and the state
                    // then goes to ThinkingCommand.
                    cancelTracks()
                    queueCommand(StartMoveCommand(true))
                    queueCommandOf(SetOffsetCommand::class, 0, direction)
                    queueCommandOf(MoveCommand::class, endNodeIndex, MoveType.MOVE_OFFSET)
                    queueCommand(StopMoveCommand())
                    setStateByClass(ThinkingCommand::class)
                }
            }
        }
    }

    inner class RunInState : Command() {
        private val name = "start1"
        override val description: String
            get() = name

        // moves toward the target until the animation on track 0 is complete
        override fun update3(deltaSized: Float) {
            // The target direction is normalized to length 1, so each frame moves currentSpeed *
            // deltaSized toward leftTarget. The local velocity shadows the velocity property set
            // in start().
            val dDesired = leftTarget.minus(worldPos2D)
            dDesired.normalize(1f)
            val velocity = dDesired.times(deltaSized * currentSpeed)
            actor.worldX += velocity.coords()[0]
            actor.worldZ += velocity.coords()[1]
            val t0 = tracks[0]
            // The state ends when track 0 is empty or complete, not when the target is reached.
            if (t0 == null || t0.isComplete) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            // The run starts at node 10, facing direction 2.
            navGraph.node(10).position().apply {
                actor.worldX = coords()[0]
                actor.worldZ = coords()[1]
            }
            setDirection(2)
            resetPose()
            moveMode = "run"
            setMoveSpeed(runSpeed)

            actor.visible = true
            walkedDistance = 0f
            progress = 0f

            // The sequence is start_run, four runs, end_run, eight walks, then turn_walking_start,
            // and walkedDistance collects all their durations.
            playScriptEntry("entrance_script/start_run")
            repeat(4) {
                playScriptEntry("entrance_script/run")
            }
            playScriptEntry("entrance_script/end_run")
            repeat(8) {
                playScriptEntry("entrance_script/walking")
            }
            playScriptEntry("entrance_script/turn_walking_start")
            lastPosition2 = toImageSpace2(navGraph.node(10).position())
            val goal = toImageSpace2(leftTarget)
            // The image-space displacement is divided by walkedDistance / baseSpeed. For example,
            // with durations summing to 20 and baseSpeed 2, the step is one tenth of the way to
            // the goal. Only components 0 and 2 are written.
            val step = goal.minus(lastPosition2).div(walkedDistance / baseSpeed)
            velocity.values()[0] = step.coords()[0]
            velocity.values()[2] = step.coords()[1]
        }
    }

    /**
     * Mirror of RunInState that enters from node 11 toward rightTarget, faces direction 1, and
     * plays five runs instead of four.
     */
    inner class RunInMirroredState : Command() {
        private val name = "start1R"
        override val description: String
            get() = name

        // moves toward the target until the animation on track 0 is complete
        override fun update3(deltaSized: Float) {
            val dDesired = rightTarget.minus(worldPos2D)
            dDesired.normalize(1f)
            val velocity = dDesired.times(deltaSized * currentSpeed)
            actor.worldX += velocity.coords()[0]
            actor.worldZ += velocity.coords()[1]
            val t0 = tracks[0]
            if (t0 == null || t0.isComplete) {
                setStateByClass(ThinkingCommand  ::class)
            }
        }

        override fun start() {
            val targetStart =
                navGraph.node(11).position().minus(Vector2(62.499996f, 0f)).apply {
                    actor.worldX = coords()[0]
                    actor.worldZ = coords()[1]
                }
            setDirection(1)
            resetPose()
            moveMode = "run"
            setMoveSpeed(runSpeed)

            actor.visible = true
            walkedDistance = 0f
            progress = 0f

            playScriptEntry("entrance_script/start_run")
            repeat(5) {
                playScriptEntry("entrance_script/run")
            }
            playScriptEntry("entrance_script/end_run")
            repeat(8) {
                playScriptEntry("entrance_script/walking")
            }
            playScriptEntry("entrance_script/turn_walking_start")
            lastPosition2 = toImageSpace2(targetStart)
            val goal = toImageSpace2(rightTarget)
            val step = goal.minus(lastPosition2).div(walkedDistance / baseSpeed)
            velocity.values()[0] = step.coords()[0]
            velocity.values()[2] = step.coords()[1]
        }
    }

    inner class TurnPassiveState : Command() {
        private val name = "start2"
        override val description: String
            get() = name

        /**
         * The actor is not moved here; the state only waits until progress * baseSpeed reaches the
         * passive track's duration. If walkedDistance is 0, the ratio becomes infinite and is
         * clamped to 1, so the state ends on its first update.
         */
        override fun update3(deltaSized: Float) {
            progress += deltaSized
            val t = Math.min(Math.max(progress * baseSpeed / walkedDistance, 0f), 1f)
            if (t >= 1f) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            walkedDistance = 0f
            progress = 0f
            playScriptEntry("entrance_script/turn_walking_passive_movement")
        }
    }

    inner class TurnRunLeftState : Command() {
        private val name = "start3"
        override val description: String
            get() = name

        override fun update3(deltaSized: Float) {
            progress += deltaSized
            val t = Math.min(Math.max(progress * baseSpeed / walkedDistance, 0f), 1f)
            val targetEnd = toImageSpace2(navGraph.node(0).position())
            // The path from lastPosition2 to node 0 is interpolated in image space, with x eased
            // by t^1.9 and y by t^2, then mapped back to world. For example, at t = 0.5 the x
            // fraction is about 0.268 and the y fraction 0.25.
            val localEnd = toWorldSpace(
                Vector2(
                    lastPosition2.coords()[0] + (targetEnd.coords()[0] - lastPosition2.coords()[0]) * (t.pow(1.9f)),
                    lastPosition2.coords()[1] + (targetEnd.coords()[1] - lastPosition2.coords()[1]) *(t*t)
                )
            )
            // The world-space result is read from components 0 and 2 as x and z.
            val end = Vector2(localEnd.values()[0], localEnd.values()[2])
            actor.worldX = end.coords()[0]
            actor.worldZ = end.coords()[1]
            if (t >= 1f) {
                setStateByClass(ThinkingCommand ::class)

                // On arrival the dog faces direction 2 and velocity is set to 140 along the first
                // axis.
                setDirection(2)
                velocity = BoneTransform(140f, 0f, 0f)
            }
        }

        override fun start() {
            walkedDistance = 0f
            progress = 0f
            // The curve starts from wherever the previous state left the actor.
            lastPosition2 = toImageSpace2(Vector2(actor.worldX, actor.worldZ))
            playScriptEntry("entrance_script/turn_walking_end")
            playScriptEntry("entrance_script/turn_start_run_profile")
        }
    }

    /**
     * Mirror of TurnRunLeftState that curves to node 23, then faces direction 1 with velocity
     * -140.
     */
    inner class TurnRunRightState : Command() {
        private val name = "start3R"
        override val description: String
            get() = name

        override fun update3(deltaSized: Float) {
            progress += deltaSized
            val t = Math.min(Math.max(progress * baseSpeed / walkedDistance, 0f), 1f)
            val targetEnd = toImageSpace2(navGraph.node(23).position())
            val localEnd = toWorldSpace(
                Vector2(
                    lastPosition2.coords()[0] + (targetEnd.coords()[0] - lastPosition2.coords()[0]) * (t.pow(1.9f)),
                    lastPosition2.coords()[1] + (targetEnd.coords()[1] - lastPosition2.coords()[1]) *(t*t)
                )
            )
            val end = Vector2(localEnd.values()[0], localEnd.values()[2])
            actor.worldX = end.coords()[0]
            actor.worldZ = end.coords()[1]
            if (t >= 1f) {
                setStateByClass(ThinkingCommand ::class)

                setDirection(1)
                velocity = BoneTransform(-140f, 0f, 0f)
            }
        }

        override fun start() {
            walkedDistance = 0f
            progress = 0f
            lastPosition2 = toImageSpace2(Vector2(actor.worldX, actor.worldZ))
            playScriptEntry("entrance_script/turn_walking_end")
            playScriptEntry("entrance_script/turn_start_run_profile")
        }
    }

    inner class BenchLifeState : Command() {
        private val name = "benchLife"
        override val description: String
            get() = name

        override fun start() {
            // The BenchSitterActor script runs once, and its finish callback decides what follows.
            runScript(BenchSitterActor(spineActor).apply {
                setRepeat(false)
                setOnFinishCallback { onArrive(it) }
            })

        }

        private fun onArrive(it: Script) {
            // A cancelled script queues nothing; otherwise the dog runs offscreen and back in with
            // argument 21, then thinks.
            if (!it.isCancelled) {
                queueCommandOf(RunToOffscreenCommand::class)
                queueCommandOf(RunFromOffscreenCommand::class, 21)
                setStateByClass(ThinkingCommand  ::class)
            }
        }
    }

    override fun onInit() {
        // A dog carrying a stick gets no walk queued.
        if (isCarryingStick) return
        if (moveMode =="run") {
            queueCommand(StopMoveCommand())
        }

        // From 5 to 9 hops are chained, starting at array position 1 heading forward, and each
        // call's result feeds the next.
        val n = lazyStateMachine.nextInt(5, 10)
        var index = 1
        var dir = 2
        for (i in 0 until n) {
            val next = chooseNextPath(index, dir, lazyStateMachine)
            index = next.first
            dir = next.second
        }
        // The right-side path always exits through node 32, with a turn queued first when the last
        // hop went backward.
        if (fromRight) {
            if (dir == 1) {
                queueCommandOf(TurnCommand::class, 1)
            }
            queueCommand(StartMoveCommand(true))
            queueCommandOf(MoveCommand::class, 32, MoveType.MOVE)
        }
        else {
            // leave in the current direction
            queueCommand(StartMoveCommand(true))
            if (dir == 2) {
                // The last path node is visited first unless the dog already stands there. For
                // example, index 4 with direction 2 goes straight to node 22.
                if (index < 4) {
                    queueCommandOf(MoveCommand::class, getPathIndices()[4], MoveType.MOVE)
                }
                queueCommandOf(MoveCommand::class, 22, MoveType.MOVE)
            } else {
                if (index > 0) {
                    queueCommandOf(MoveCommand::class, getPathIndices()[0], MoveType.MOVE)
                }
                queueCommandOf(MoveCommand::class, 24, MoveType.MOVE)
            }
        }
        // EndAction is queued after the exit move.
        queueCommandOf(EndAction::class)
    }

    override fun subscribeEvents() {
        super.subscribeEvents()
        // The beware_road subscription is paired with the removal in unsubscribeEvents.
        eventQueue.subscribe("beware_road", this)
    }

    override fun unsubscribeEvents() {
        super.unsubscribeEvents()
        eventQueue.unsubscribe("beware_road", this)
    }

    override fun onStart() {
        // check throws unless the actor scale is within 1e-6 of 0.09374999.
        check(Math.abs(actor.scale - 0.09374999f) < 1e-6f)
        if (startType == -1) {
            // Start type 5 (bench life) is forced while music or either bench event is active;
            // otherwise one of types 0 to 4 is drawn.
            startType = if (eventQueue.isActive("music_play") || eventQueue.isActive("grandpa_bench") || eventQueue.isActive("grandma_bench"))
                5
            else
                lazyStateMachine.nextInt(5)
        }
        when (startType) {
            0 -> {
                // Type 0 queues the left run-in, the passive turn, then the curved run to node 0.
                queueCommandOf(RunInState::class)
                queueCommandOf(TurnPassiveState::class)
                queueCommandOf(TurnRunLeftState::class)
            }
            1 -> {
                queueCommandOf(RunInMirroredState::class)
                queueCommandOf(TurnPassiveState::class)
                queueCommandOf(TurnRunRightState::class)
                queueCommandOf(MoveCommand::class, 5, MoveType.MOVE)
                queueCommandOf(TurnCommand::class, 1)
            }
            2 -> {
                // The point at stage width is mapped into the container, then worldX is shifted by
                // 100 and clamped to at least node 0's x. worldZ comes from node 24.
                val screenLeft = Vector2(landscape.screen().stage.getWidth(), 0f)
                val node0 = navGraph.node(0).position()
                actor.worldZ = navGraph.node(24).position().coords()[1]
                actor.screenX = container.globalToLocal(screenLeft, screenLeft).coords()[0]
                actor.worldX += 100
                actor.worldX = max(actor.worldX, node0.coords()[0])
                setDirection(1)
                resetPose()
                moveMode = "run"
                setMoveSpeed(runSpeed)
                queueCommandOf(MoveCommand::class, 5, MoveType.MOVE)
                queueCommandOf(TurnCommand::class, 1)
            }
            3 -> {
                val screenLeft = Vector2(0f, 0f)
                val node1 = navGraph.node(1).position()
                actor.worldZ = navGraph.node(24).position().coords()[1]
                actor.screenX = container.globalToLocal(screenLeft, screenLeft).coords()[0]
                actor.worldX -= 100
                // worldX is clamped to at most node 1's x. The dog then walks from the first path
                // node to the last, turning at each end.
                actor.worldX = min(actor.worldX, node1.coords()[0])

                setDirection(2)
                resetPose()
                moveMode = "run"
                setMoveSpeed(runSpeed)
                
                queueCommandOf(MoveCommand::class, getPathIndices().first(), MoveType.MOVE)
                queueCommandOf(TurnCommand::class, 0)
                queueCommandOf(MoveCommand::class, getPathIndices().last(), MoveType.MOVE)
                queueCommandOf(TurnCommand::class, 1)
            }
            4 -> {
                // fromRight must be set before the getPathIndices calls below so they read the
                // right-side nodes 11, 31 and 15.
                fromRight = true
                val screenLeft = Vector2(landscape.screen().stage.getWidth(), 0f)
                val node = navGraph.node(getPathIndices()[1]).position()
                actor.worldZ = navGraph.node(getPathIndices()[4]).position().coords()[1]
                actor.screenX = container.globalToLocal(screenLeft, screenLeft).coords()[0]
                actor.worldX += 100
                actor.worldX = max(actor.worldX, node.coords()[0])
                setDirection(1)
                resetPose()
                moveMode = "run"
                setMoveSpeed(runSpeed)
                queueCommandOf(MoveCommand::class, getPathIndices()[0], MoveType.MOVE)
                queueCommandOf(TurnCommand::class, 1)
            }
            5 -> {
                // Type 5 brings the dog in from offscreen at 34, offsets it by -200, stops, then
                // hands over to BenchLifeState.
                queueCommandOf(AllowHeadCommand::class, false)
                queueCommandOf(RunFromOffscreenCommand::class, 34)
                queueMoveOffsetExact(34, -200f, 0f)
                queueCommand(StopMoveCommand())
                queueCommandOf(BenchLifeState::class)
            }
            else -> throw IllegalArgumentException("Unknown start type $startType")
        }
        // The superclass start runs only after the command queue is filled.
        super.onStart()
    }
}
