/*
 * Drives a horse spine actor in a village scene: doStart2 uses startType to pick a road or pasture
 * nav graph and an entry point, then queues commands, while onBeforeStart may attach a cart or
 * sleigh carrying grandpa. The horse-specific Command inner classes play pasture step, turn, kick
 * and wave animations; init registers them with cmdFactory so that queueByClass can build them.
 * Track 0 carries the main animation, and tracks 1 and 2 carry tail and head overlays. The two
 * step timers pace those overlays through updateState, which is called by playAnimation, onUpdate,
 * the actions and onDispose. While a vehicle exists, onUpdate copies the horse's direction,
 * position and track-0 time onto it every frame.
 */
package app.village2

import action.Command
import action.DelayAction
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetModeWalkAction
import action.SetOffsetCommand
import action.StartMoveCommand
import action.StopMoveCommand
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import app.actor.SpineWalkActor
import app.grandpa.GameController as ScriptGrandpaController
import app.math.Vector2
import geometry.AlignMath
import geometry.DebugFlags
import geometry.Platform
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import random.RandomUtils
import random.WeightedChooser
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * startType selects the entry: 0 and 1 run in along the road, 2 to 5 pull a vehicle, and 6 and 7
 * start on the pasture; doStart2 throws for any other value.
 */
class HorseActor(actor: SpineLandscapeActor, private var startType: Int): SpineWalkActor("horse", actor) {

    companion object {
        /**
         * Bounds in seconds for the tail timer. Only the random part is truncated by toInt, so the
         * interval is always 8, 9, 10 or 11; for example, nextFloat 0.9 gives 8 + (4 *
         * 0.9).toInt() = 11.
         */
        private val tailRange = 8f..12f
    }

    /**
     * Plays the first pasture step once on track 0. It resets the head timer (stepTimers[1]) to
     * one second ago with a zero interval, so the next updateState(2) plays a head overlay unless
     * the one already on track 2 lasts a second or longer.
     */
    inner class WalkStep1Action: Command() {
        override val description = "walk_step1"

        override fun start() {
            actor.visible = true
            playAnimation(0, animNames[0], false)
            resetStepTimer(2)
        }

        override fun update2(dt: Float) {
            updateTrack(0, dt)
            updateState(2)
        }
    }
    /**
     * Works the same as WalkStep1Action with the second step animation, but it leaves the head
     * timer alone.
     */
    inner class WalkStep2Action: Command() {
        override val description = "walk_step2"

        override fun start() {
            actor.visible = true
            playAnimation(0, animNames[1], false)
        }

        override fun update2(dt: Float) {
            updateTrack(0, dt)
            updateState(2)
        }
    }

    /**
     * Plays head_up on track 2, the head overlay track, and updates only that track.
     */
    inner class WalkPastureStopAction: Command() {
        override val description = "walk_pasture_stop"

        override fun start() {
            playAnimation(2, "idle/head_up", false)
        }

        override fun update2(dt: Float) {
            updateTrack(2, dt)
        }
    }

    /**
     * Plays the turn clip for the current mode, for example "walk/turn" when moveMode is "walk".
     * When track 0 is empty or its entry is complete, the direction is snapped with mapAlignment,
     * movement stops and control passes to ThinkingCommand.
     */
    inner class TurnAction: Command() {
        override val description = "turn"

        override fun start() {
            actor.visible = true
            switchToWalk()
            playAnimation(0, moveMode + "/turn", false)
        }

        override fun update2(dt: Float) {
            applyForce(Vector2(0f), 4f, dt)
            val entry = tracks[0]
            if(entry == null || entry.isComplete) {
                setDirection(AlignMath.mapAlignment(direction))
                stopMoving()
                setStateByClass(ThinkingCommand::class)
            }
        }
    }
    inner class WaveAction: Command() {
        override val description = "waving"

        override fun start() {
            actor.visible = true
            playAnimation(0, animNames[4], false)
        }

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }
    }

    /**
     * Plays the kicks clip and then queues it kicks more times, so kicks = 2 gives three plays.
     * The description label is built once, from the constructor argument.
     */
    inner class KickAction(private val kicks: Int): Command() {
        private val label = "kicks($kicks)"
        override val description: String
            get() = label

        override fun start() {
            actor.visible = true
            playAnimation(0, animNames[3], false)
            for(i in 1..kicks) {
                playAnimation(0, animNames[3], false, false, true)
            }
        }

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }
    }

    /**
     * interval is in seconds and lastTime is in Platform.timeMillis milliseconds; updateState
     * treats a lastTime of 0 as a stopped timer.
     */
    class StepTimer(var interval: Float, var lastTime: Long)
    /**
     * The cart or sleigh that onBeforeStart creates for start types 2 to 5; it stays null for the
     * other types.
     */
    private var vehicle: SpineLandscapeActor? = null

    /**
     * Read only by start type 6, where "far_walk" picks the far entry, so it has to be set before
     * doStart2 runs.
     */
    private var variant: String? = null

    private val parentActor: SpineLandscapeActor
        get() = stage.grandpaActor

    /**
     * Types 6 and 7 use the pasture node list and send the horse to node 32 instead of 22 in
     * onInit.
     */
    private val isSpecialStart = startType in arrayOf(6, 7)
    /**
     * Index 0 paces the tail overlay on track 1 and index 1 paces the head overlay on track 2.
     */
    private val stepTimers: Array<StepTimer> = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))
    // navigation node ids the horse moves between
    private val frameIndices: Array<Int> = if (isSpecialStart) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
    /**
     * For these types, onInit queues nothing and the head timer fires without playing anything.
     */
    private val isRidingVehicle: Boolean
        get() = startType in 2..5

    /**
     * Indices 0 and 1 are the pasture steps, 2 is grazing (looped on the head track), 3 is kicks
     * and 4 is waving mane; other methods refer to them by index.
     */
    private val animNames: Array<String> = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "idle/kicks", "idle/waving_mane")

    /**
     * The KickAction factory casts its first argument to Int, so callers must queue it with an Int
     * count.
     */
    init {
        turnLimit = 1f
        walkSpeedBase = 220f
        runSpeed = 800f
        stepLength = 1f
        stepTAdd = 1f
        stepTSub = 1f
        turnTime = 4f
        cmdFactory.register(TurnAction::class) { TurnAction() }
        cmdFactory.register(WalkStep1Action::class) { WalkStep1Action() }
        cmdFactory.register(WalkStep2Action::class) { WalkStep2Action() }
        cmdFactory.register(WalkPastureStopAction::class) { WalkPastureStopAction() }
        cmdFactory.register(KickAction::class) { arg -> KickAction((arg[0] as Int)) }
        cmdFactory.register(WaveAction::class) { WaveAction() }
    }

    override fun getWalkAnimSet(): Set<String> {
        val result = super.getWalkAnimSet()
        // Adds the step, kick and wave clips to the parent's walk set. The grazing clip is left
        // out because it only plays on track 2.
        return result + setOf(animNames[0], animNames[1], animNames[3], animNames[4])
    }

    fun setVariant(value: String?) {
        variant = value
    }

    /**
     * One cycle queues two steps, each followed by a random delay of at least 2000 and below
     * 10000.
     */
    private fun doQueueWalk1Cycle() {
        queueByClass(WalkStep1Action::class)
        queueByClass(DelayAction::class, random.nextInt(2000, 10000))
        queueByClass(WalkStep2Action::class)
        queueByClass(DelayAction::class, random.nextInt(2000, 10000))
    }
    private fun doQueueWalk() {
        // Seven cycles, so 28 queued commands, then the head_up stop on track 2.
        for(i in 0..6) doQueueWalk1Cycle()
        queueByClass(WalkPastureStopAction::class)
    }

    /**
     * dt arrives in milliseconds and is converted to seconds for applyForce. The idle overlays are
     * checked every frame while a delay or a move command is current.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if(_current is DelayAction) {
            applyForce(Vector2(0f), 6f, dt/1000f)
            updateState(2)
        }
        else if(_current is MoveCommand) {
            updateState(2)
        }
        vehicle?.setDirection(actor.direction)
        vehicle?.setWorldX(actor.worldX)
        vehicle?.setWorldY(actor.worldY)
        // The vehicle sits one unit lower in worldZ than the horse.
        vehicle?.setWorldZ(actor.worldZ - 1f)
        val state = vehicle?.spine?.state
        if(state != null) {
            // keep the vehicle animation in step with the horse
            val p1 = state.getCurrent(0)
            val p2 = tracks[0]
            if(p2 != null && p1 != null)
                p1.trackTime = p2.trackTime
        }
    }

    /**
     * The speed is derived from how far track 0 has played, p = trackTime / trackDuration. For
     * "run/end", p below about 0.207 gives runSpeed (800), p below about 0.793 gives walkSpeedBase
     * (220), and after that it gives 0; p = 0.5 therefore gives 220. The pasture steps give 110
     * until 80% and then 0, and any other clip defers to the parent; with no track or no animation
     * name the result is 0.
     */
    override fun getCurrentSpeed(): Float {
            var speed: Float = 0f
            val track = spineObject.state.getCurrent(0)
            if(track != null) {
                val content = track.animationName
                if(content != null) {
                    val p = track.trackTime / track.trackDuration
                    if(content == "run/end")
                        speed = if (p.toFloat() < 0.20731707f) runSpeed else if (p.toFloat() < 0.79268295f) walkSpeedBase else 0f
                    else if(content in arrayOf(animNames[0], animNames[1])) {
                        speed = if(p.toFloat() < 0.8f) walkSpeedBase * .5f else 0f }
                    else speed = super.currentSpeed
                }
            }
            return speed
        }

    /**
     * pastureIndex is 1-based, so 2 addresses stepTimers[1].
     */
    private fun resetStepTimer(pastureIndex: Int) {
        stepTimers[pastureIndex-1].lastTime = Platform.timeMillis() - 1000
        stepTimers[pastureIndex-1].interval = 0f
    }

    /**
     * Rules are checked in order and the first match wins. For example, walk/default to walk/turn
     * returns 0.2, not the later 0.35 catch-all, and any change into or out of grazing takes 0.8.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if(cur == "walk/default" && next =="walk/turn") return 0.2f
        if(cur == "walk/default" && next == "walk/end") return 0.1f
        if(cur == animNames[2] || next == animNames[2]) return .8f
        if(cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if(cur == "run/default" && next == "run/turn") return 0.5f
        if(cur == "run/default" && next == "run/end") return 0.25f
        if(cur == "run/end" && next == animNames[0]) return 0.4f
        if(next == animNames[0])    return 0.2f
        if(next == animNames[3])    return 0.2f // kicks
        if(next == "walk/turn")return 0.35f
        return super.getBlendDuration(cur, next)
    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, restart: Boolean, queue: Boolean, mixDuration: Float): SpineTrackEntry? {
        // The track-0 entry is captured before the parent call so that a change of content can be
        // detected afterwards.
        val track = tracks[0]
        val result = super.playAnimation(trackIndex, name, loop, restart, queue, mixDuration)
        if(trackIndex == 0 && track != tracks[trackIndex]) {
            // track[0] content was changed
            if(trackAnims[0] in setOf("walk/default", "run/default", "walk/stay", animNames[0], animNames[1]))
                updateState(0)
            else
                updateState(1)
        }
        return result
    }

    /**
     * Vehicle types skip planning here. When age exceeds 120, the horse turns if its direction is
     * 1, runs to the exit node and ends. Otherwise a weighted pick chooses a route (weight 2 of
     * 4), the walk cycles (1 of 4) or kicks (1 of 4).
     */
    override fun onInit() {
        if(isRidingVehicle) return
        if(age > 120f) {
            if(direction == 1) queueByClass(TurnAction::class)
            queueByClass(SetModeRunAction::class)
            if(isSpecialStart)
                queueByClass(RouteToNodeAction::class, 32)
            else
                queueByClass(RouteToNodeAction::class, 22)
            queueByClass(EndAction::class)
            return
        }
        var queueType = WeightedChooser(arrayOf(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2))).choose() as Int
        when(queueType) {
            0 -> {
                // Both node lists hold several distinct ids, so the loop can always find a target
                // that differs from the nearest node.
                var fromNode = navGraph.findNearestNode(getPosition(), frameIndices.toList())
                var toNode = fromNode
                while(toNode == fromNode) {
                    toNode = frameIndices.random()
                }
                addRouteSegments(fromNode, toNode)
                queueByClass(StopMoveCommand::class)
            }
            1 -> { doQueueWalk() }
            // The inclusive range gives 1 to 3 extra kicks, so 2 to 4 plays in total.
            2 -> { queueByClass(KickAction::class, random.nextInt(1..3)) }
        }
    }

    override fun doStart2() {
        if(DebugFlags.enabled && logging) p("===${actor.name}.doStart($startType)")
        // The actor starts hidden; the actions in this class make it visible again when they
        // start.
        actor.visible = false
        setMoveSpeed(walkSpeedBase)
        when(startType) {
            0, 1 -> {
                setNavGraph(stage.spineState.subGraph(stage.roadNodeIds))
                // Start type 0 gives sign 1 and an entry from the left screen edge; type 1 gives
                // sign -1 and an entry from the right edge.
                val sign = (1 - startType) * 2 - 1
                val pps = Vector2(if (sign > 0) 0f else landscape.view.bounds.width, 0f)
                // Each pass snaps from the position set by the previous pass, so the five passes
                // let depth and screen x settle together.
                for (i in 0..4) {
                    val localPos = navGraph.snap(actor.worldPositionXZ)
                    actor.setWorldZ(localPos.toArray()[1] + originOffset.toArray()[1])
                    actor.setScreenX(container.globalToLocal(pps).toArray()[0])
                }
                // The horse is moved 100 units outward, against its travel; for sign 1 that is
                // worldX - 100.
                actor.worldX = actor.worldX - sign * 100f
                setDirection(AlignMath.signOf(sign))
                queueByClass(SetModeRunAction::class)
                // With the road list [5, 0, 23, 1, 21], sign 1 targets frameIndices[3] = 1 and
                // sign -1 targets frameIndices[1] = 0.
                queueByClass(MoveCommand::class, if (sign > 0) frameIndices[frameIndices.size - 2] else frameIndices[1], MoveCommand.MoveType.MOVE)
                queueByClass(StopMoveCommand::class)
                queueByClass(SetModeWalkAction::class)
            }
            // The horse enters from the left, facing 2, walks from the first road node, takes a
            // lateral offset of 150 and heads to node 22 before ending; the 3 and 5 branch mirrors
            // this with the last road node, offset -150 and node 24.
            2, 4 -> {
                setNavGraph(stage.spineState.subGraph(stage.roadNodeIds))
                val pps = Vector2(0f, 0f)
                for (i in 0..4) {
                    val localPos = navGraph.snap(Vector2(actor.worldX, actor.worldZ))
                    actor.setWorldZ(localPos.toArray()[1])
                    actor.setScreenX(container.globalToLocal(pps).toArray()[0])
                }
                actor.worldX = actor.worldX - 80f
                setDirection(2)
                startWalk((stage.roadNodeIds.first() as Number).toInt())
                queueByClass(SetOffsetCommand::class, 150, 0)
                queueByClass(MoveCommand::class, 22, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(EndAction::class)
            }
            3, 5 -> {
                setNavGraph(stage.spineState.subGraph(stage.roadNodeIds))
                val pps = Vector2(landscape.view.bounds.width, 0f)
                for (i in 0..4) {
                    val localPos = navGraph.snap(Vector2(actor.worldX, actor.worldZ))
                    actor.setWorldZ(localPos.toArray()[1])
                    actor.setScreenX(container.globalToLocal(pps).toArray()[0])
                }
                actor.worldX = actor.worldX + 80f
                setDirection(1)
                startWalk((stage.roadNodeIds.last() as Number).toInt())
                queueByClass(SetOffsetCommand::class, -150, 0)
                queueByClass(MoveCommand::class, 24, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(EndAction::class)
            }
            6 -> {
                setNavGraph(stage.spineState.subGraph(stage.pastureNodeIds))
                if(variant == "far_walk") {
                    // The depth comes from pasture node 15, the first of the special list.
                    actor.worldZ = navGraph.node(frameIndices.first() as Int).position.toArray()[1]
                    actor.screenX = landscape.screenWidth * .7f
                    setDirection(1)
                    queueByClass(MoveCommand::class, 43, MoveCommand.MoveType.MOVE)
                    queueByClass(StopMoveCommand::class)
                    queueByClass(SetModeWalkAction::class)
                    queueByClass(StartMoveCommand::class)
                } else {
                    // The horse enters at the right edge plus 100 units, but never left of node
                    // 29's x (frameIndices[1]). There is a one-in-ten chance that it runs.
                    val nearX = landscape.view.bounds.width
                    val pps = Vector2(nearX, 0f)
                    val localPos0 = navGraph.node(frameIndices[1]).position
                    actor.worldZ = navGraph.node(frameIndices.first() as Int).position.toArray()[1]
                    actor.screenX = container.globalToLocal(pps, pps).toArray()[0]
                    actor.worldX = actor.worldX + 100f
                    actor.worldX = maxOf(actor.worldX, localPos0.toArray()[0])
                    setDirection(1)
                    if(random.nextInt(10) == 0)
                        queueByClass(SetModeRunAction::class)
                    queueByClass(MoveCommand::class, 43, MoveCommand.MoveType.MOVE)
                    queueByClass(StopMoveCommand::class)
                    queueByClass(SetModeWalkAction::class)
                    queueByClass(StartMoveCommand::class)
                }
            }
            7 -> {
                setNavGraph(stage.spineState.subGraph(stage.pastureNodeIds))
                // The horse appears at a random screen x along node 15's depth, faces a random
                // side and starts the walk cycles.
                val worldZ = navGraph.node(frameIndices.first() as Int).position.toArray()[1]
                actor.worldZ = worldZ
                actor.screenX = RandomUtils.randomRange(0f, landscape.screenWidth)
                setDirection(listOf(1, 2).random())
                doQueueWalk()
            }
            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        // Movement is stopped only after the parent start, so the queued commands begin from rest.
        super.doStart2()
        stopMoving()
    }

    /**
     * Types 2 and 3 get a cart with a random skin, and types 4 and 5 get a sleigh. In both cases
     * grandpa's controller is put into transitioning with the sleigh/idle animation, and its spine
     * is attached to the vehicle's "Grandpa" slot.
     */
    override fun onBeforeStart() {
        super.onBeforeStart()
        if(startType in 2..3) {
            // attach a cart
            vehicle = createSkeletonActor("cart", "cart", "default", actor.scale) { vehicle ->
                vehicle.visible = true
                stage.actorRegistry.register(vehicle)
                val skin = listOf("harvest", "haymaking", "pigs").random()
                val vehicleSpine = vehicle.spine
                val skeleton = vehicleSpine.getSkeleton()
                skeleton.setSkin(skin)
                vehicleSpine.setAnimation(0, "default", true, false)
                this.container.addChild(vehicle)
                // seat grandpa on the vehicle
                val script2 = parentActor.script
                val script = script2 as ScriptGrandpaController
                script.setTransitioning(true)
                script.runIdleScript()
                script.startAnimationAction("sleigh/idle")
                vehicleSpine.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -parentActor.scale / vehicle.scale, 180f, 0f, 0f, -150f, -500f, 0f, true, parentActor.spine)
            }
        }
        else if(startType in 4..5) {
            // attach a sleigh
            vehicle = createSkeletonActor("sleigh", "sleigh", "default", actor.scale) { vehicle ->
                vehicle.visible = true
                stage.actorRegistry.register(vehicle)
                vehicle.spine.setAnimation(0, "default", true, false)
                this.container.addChild(vehicle)
                this.vehicle = vehicle
                // seat grandpa on the vehicle
                val script2 = parentActor.script
                val script = script2 as ScriptGrandpaController
                script.setTransitioning(true)
                script.runIdleScript()
                script.startAnimationAction("sleigh/idle")
                vehicle.spine.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, parentActor.scale * -0.75f / vehicle.scale, 180f, 0f, 0f, -200f, -500f, 0f, true, parentActor.spine)
            }
        }
    }

    /**
     * Stops both overlays. If a vehicle exists, it ends grandpa's transitioning (skipped when his
     * script is not a grandpa controller), detaches him and disposes the vehicle.
     */
    override fun onDispose() {
        super.onDispose()
        updateState(1)
        val vehicle = vehicle
        if(vehicle != null) {
            (parentActor.script as? ScriptGrandpaController)?.setTransitioning(false)
            vehicle.spine.removeSkeletonFromSlot("Grandpa")
            vehicle.dispose()
        }
    }

    // 0: start idle timers, 1: stop idle tracks, 2: play idle animations that are due
    private fun updateState(pastureIndex: Int) {
        // Case 0 starts only timers that are not yet running, so repeated calls while walking do
        // not reset them. The tail interval is 8 to 11 seconds and the head interval is 1 to 3
        // seconds.
        when (pastureIndex) {
            0 -> {
                if(stepTimers[0].lastTime == 0L) { // was not set yet
                    stepTimers[0].lastTime = Platform.timeMillis()
                    stepTimers[0].interval = tailRange.start + ((tailRange.endInclusive - tailRange.start) * random.nextFloat()).toInt()
                }
                if(stepTimers[1].lastTime == 0L) { // was not set yet
                    stepTimers[1].lastTime = Platform.timeMillis()
                    stepTimers[1].interval = 1f+ Random.nextFloat()*2
                }
            }
            1 -> {
                // Clearing lastTime lets the next case 0 restart the timers.
                for(i in stepTimers.indices) {
                    stopTrack(i+1, 0.2f)
                    stepTimers[i].lastTime = 0
                }
            }
            2 -> {
                val now: Long = Platform.timeMillis()
                // i is advanced before use, so timer 0 maps to track 1 and timer 1 to track 2.
                var i: Int = 0
                for(stepTimer in stepTimers) {
                    i++
                    if(stepTimer.lastTime == 0L) continue
                    val trackLen = tracks[i].let { if(it==null) 0f else it.animationEnd - it.animationStart }
                    // An overlay is due once the elapsed seconds minus the current overlay's
                    // length exceed the interval. For example, 12 s elapsed, a 2 s tail clip and a
                    // 9 s interval give 10 > 9, so it plays.
                    if((now - stepTimer.lastTime) * .001f - trackLen <= stepTimer.interval) continue
                    when (i) {
                        1 -> {
                            // tail and tail_4 each have weight 3 of 9, and the other three clips
                            // each have 1 of 9.
                            playAnimation(i, WeightedChooser(arrayOf(Pair(3f, "idle/tail"), Pair(1f, "idle/tail_1"), Pair(1f, "idle/tail_2"), Pair(1f, "idle/tail_3"), Pair(3f, "idle/tail_4"))).choose() as String, false, false)
                            stepTimer.interval = tailRange.start + ((tailRange.endInclusive - tailRange.start) * random.nextFloat()).toInt()
                        }
                        2 -> {
                            // While running, the horse waves its mane; during pasture steps, it
                            // grazes in a loop; otherwise it waves or neighs at random. A ridden
                            // horse plays nothing, but its interval is still renewed.
                            if(!isRidingVehicle) {
                                if (trackAnims[0] == "run/default")
                                    playAnimation(i, listOf(animNames[4]).random(), false, false)
                                else if(trackAnims[0] == animNames[0] || trackAnims[0] == animNames[1])
                                    playAnimation(i, animNames[2], true, false)
                                else
                                    playAnimation(i, listOf(animNames[4], "idle/head_neighs").random(), false, false)
                            }
                            stepTimer.interval = 2f + 2.0f * Random.nextFloat()
                        }
                    }
                    // The timer restarts even when nothing played, as in the ridden case.
                    stepTimer.lastTime = Platform.timeMillis()
                }
            }
        }
    }
}
