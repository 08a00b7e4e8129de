/*
 * Drives a chicken actor by filling its base actor's command queue with moves, routes, pecks and
 * idles, and by reacting to stage taps, nearby cats or dogs, book_fall events and a pause
 * countdown. When it reacts, it clears the queue and queues a flight along fixed node ids. The
 * state field holds the node id the chicken is tied to: scheduleActions and scatter2 set it,
 * runAway2 and isAtSpot read it, and onTrackFinished resets it. doAttach adds the stage motion and
 * book_fall listeners and doDetach removes them, so the two calls must stay paired. Each public
 * reaction ends by switching to ThinkingCommand.
 */
package app.chicken

import action.Command
import action.IdleAction
import action.MoveCommand
import action.RouteToNodeOffsetAction
import action.SetModeWalkAction
import action.SetOffsetCommand
import action.StartMoveCommand
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import app.actor.BaseSpineActor
import app.actor.SpineWalkActor.ApproachData
import app.vector.Route
import event.EventDispatcher
import geometry.DebugFlags
import geometry.FloatMath
import math.BoneTransform
import app.math.Vector2
import rs.core.log
import rs.lib.mp.pixi.MotionEvent as RsMotionEvent
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Events arrive as Any?, and onEvent casts each one to EventDispatcher.Event; doAttach registers
 * this listener only for book_fall.
 */
class Chicken(actor: SpineLandscapeActor) : BaseSpineActor("chicken", actor), EventDispatcher.EventListener<Any?> {
    companion object {
        /**
         * args[0] must be an Int holding milliseconds, or the cast throws ClassCastException.
         */
        private fun newPeckAction(chicken: Chicken, args: Array<Any?>) = chicken.PeckAction(args[0] as Int)
    }

    /**
     * Loops the peck animation while counting down remainingMs; once it reaches zero or below, the
     * chicken switches to ThinkingCommand.
     */
    inner class PeckAction(startMs:Int): Command() {
        private var remainingMs = startMs
        private val animName = "peck"

        override val description: String get() {
            return animName
        }

        override fun update3(dt: Float) {
            this@Chicken.applyForce3D(BoneTransform(0f), this@Chicken.turnTime, dt)
            // dt is in seconds and is converted to ms, but at most 50 ms is taken per update. With
            // startMs 2000 and dt 0.016, 16 ms goes each frame; a 0.2 s frame still removes only
            // 50.
            remainingMs -= min(50, (dt*1000).toInt())
            if (remainingMs <= 0) {
                this@Chicken.setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            this@Chicken.displayObject.visible = true
            this@Chicken.playAnimation(0, "peck/default", true)
        }
    }

    /** Stays idle for ms once queued. */
    inner class PauseCmd(ms: Int) : IdleAction(ms)

    // Countdown in ms; when it runs out the chicken runs away
    private var pauseMs: Int = 0
    /**
     * Starts at node 25, which onInit uses for the first schedule and onTrackFinished restores.
     */
    private var state: Int = 25
    /**
     * Flight from node 25 picks one of these at random, and finishing a track with either id
     * despawns the chicken.
     */
    private val idleIds: List<Int> = listOf(27, 28)
    val state2: Int
        get() = state

    init {
        turnLimit = 1f
        walkSpeedBase = 45f
        runSpeed = 300f
        stepLength = 1f
        blendIn = 1f
        blendOut = 1f
        turnTime = 4f

        // Registration lets enqueue(PeckAction::class, ms) build an inner PeckAction bound to this
        // chicken.
        cmdFactory.register(PeckAction::class) { args -> newPeckAction(this, args) }
    }



    // Random offset around a node; node 23 keeps it below, node 34 above
    private fun makeMoveOffset(i: Int): Vector2 {
        // y is scaled by 0.2, so the spread is mostly horizontal. A y of -30 becomes -6; node 23
        // turns that into 6 + 20 = 26, and node 34 forces it to -6.
        val offset = Vector2.random(100f).mul(Vector2(1f, 0.2f))
        if (i != 23) {
            if (i == 34) {
                offset.data[1] = -abs(offset.data[1])
            }
        } else {
            offset.data[1] = abs(offset.data[1])
            offset.data[1] = offset.data[1] + 20f
        }
        return offset
    }

    /**
     * Without force, nothing happens while a running move is active. Otherwise p is converted to
     * the parent's local space, and the chicken flees if it lies within radius.
     */
    private fun runIfNear(p: Vector2, radius: Float, force: Boolean) {
        if (!force) {
            if (isRunningMove()) return
        }
        val dst = p
        val parent = displayObject.parent
        // With no parent, p stays in stage coordinates.
        parent?.globalToLocal(p, dst)
        val distance = FloatMath.distance(dst.data[0], dst.data[1], displayObject.x, displayObject.y)
        if (distance < radius) {
            runAway2()
        }
    }

    /**
     * The same node gives a direct offset move; a new node is recorded and routed to through the
     * graph. Next there is a coin-flip peck of 1000 to 2999 ms, then ta rounds of idle 3000 to
     * 5999 ms and peck 5000 to 8999 ms.
     */
    private fun scheduleActions(requestedState: Int) {
        enqueue(SetOffsetCommand::class, makeMoveOffset(requestedState))
        if (requestedState == state) {
            enqueue(MoveCommand::class, requestedState, MoveCommand.MoveType.MOVE_OFFSET)
        } else {
            // state changes before the route is queued, so isAtSpot already compares against the
            // target while the chicken is en route.
            state = requestedState
            enqueue(RouteToNodeOffsetAction::class, requestedState, true)
        }
        if (this.lazyStateMachine.nextBoolean()) {
            enqueue(PeckAction::class, Random.nextInt(1000, 3000))
        }
        val ta = lazyStateMachine.nextInt(1, 3)
        var i = 0
        while (i < ta) {
            enqueue(IdleAction::class, Random.nextInt(3000, 6000))
            enqueue(PeckAction::class, Random.nextInt(5000, 9000))
            i += 1
        }
    }

    private fun onStageMotion(event: RsMotionEvent?) {
        event as RsMotionEvent
        // Only press events that are not canceled, and only while the chicken is on a parent, can
        // scare it.
        if (event.isDown() && !event.isCanceled() && (displayObject.parent != null)) {
            val p = Vector2(event.x, event.y)
            runIfNear(p, 40f, true)
            if (FloatMath.distance(p.data[0], p.data[1], displayObject.x, displayObject.y) < 40f) {
                event.consumed = true
            }
        }
    }

    /**
     * Peck-to-idle and idle-to-peck blend over 1; every other pair uses the base duration.
     */
    override fun getBlendDuration(anim1: String, anim2: String): Float {
        if (anim1 == "peck/default" && anim2 == "idle/default") return 1f
        if (anim1 == "idle/default" && anim2 == "peck/default") return 1f
        return super.getBlendDuration(anim1, anim2)
    }

    override fun applyCommand(v: Command) {
        super.applyCommand(v)
        // Exact class match, so subclasses of MoveCommand do not adjust speed here.
        if (v::class == MoveCommand::class) {
            // When walking more than 200 from node 25, speed triples, 45 to 135; otherwise it
            // stays at 45.
            if (moveMode == "walk") {
                val nt = this.navGraph.findNode(25)
                val targetPos = nt.position
                val pos = worldPos2D
                val dv = pos.sub(targetPos)
                val dist = sqrt(dv.data[0]*dv.data[0] + dv.data[1]*dv.data[1])
                if (dist > 200) {
                    setMoveSpeed(walkSpeedBase * 3)
                } else {
                    setMoveSpeed(walkSpeedBase)
                }
            }
        }
    }

    override fun onApproachReached(data: ApproachData) {
        // Throws IllegalStateException if the approach data has no cached actor.
        val approached = checkNotNull(data.cachedActor)
        val name = approached.name
        // Only the cat (70) and dog (110) approaches registered in doAttach trigger flight.
        if (name == "cat" || name == "dog") {
            runAway2()
        }
    }


    private fun runAway2() {
        if (logging && DebugFlags.enabled) {
            log("===${displayObject.name}.runAway()")
        }
        // For a state other than 23, 25 or 34, nothing is queued after the clear; only
        // ThinkingCommand is set.
        clearQueue()
        when (state) {
            23 -> {
                // Each flight route ends at node 28 or a random idleIds node.
                queueCommand(StartMoveCommand(true))
                enqueue(MoveCommand::class, 18, MoveCommand.MoveType.MOVE)
                enqueue(MoveCommand::class, 28, MoveCommand.MoveType.MOVE)
            }
            25 -> {
                queueCommand(StartMoveCommand(true))
                enqueue(MoveCommand::class, idleIds.random(Random), MoveCommand.MoveType.MOVE)
            }
            34 -> {
                queueCommand(StartMoveCommand(true))
                enqueue(MoveCommand::class, 3, MoveCommand.MoveType.MOVE)
                enqueue(MoveCommand::class, 26, MoveCommand.MoveType.MOVE)
                enqueue(MoveCommand::class, 28, MoveCommand.MoveType.MOVE)
            }
        }
        setStateByClass(ThinkingCommand::class)
    }

    /**
     * True only when the nearest graph node equals state and no running move is active.
     */
    fun isAtSpot(): Boolean {
        val nt = Route.findNearestNodeId(navGraph, worldPos2D)
        return state == nt && !isRunningMove()
    }

    fun onBookFall(e: EventDispatcher.Event) {
        if (e.type == "book_fall") {
            if (isRunningMove()) return
            // Ignored while already running; throws if the event has no actor; flees only within
            // 100.
            val bookDist = worldPos2D.sub(checkNotNull(e.actor).worldPos2D)
            val dist = Math.sqrt((bookDist.data[0] * bookDist.data[0] + bookDist.data[1] * bookDist.data[1]).toDouble()).toFloat()
            if (dist < 100f) {
                runAway2()
            }
        }
    }

    override fun doDetach() {
        super.doDetach()
        // Removal matches the reference added in doAttach because both are bound to the same
        // receiver and function.
        landscape.view.requireStage().onMotion.remove(::onStageMotion)
        stage2.effectManager.removeListener(this)
    }

    override fun onTrackFinished(id: Int) {
        // An idleIds id despawns and resets state to 25 for the next schedule; ids 25 and 34
        // despawn but keep state.
        if (idleIds.contains(id)) {
            despawn()
            state = 25
        } else  if (id == 25 || id == 34) {
            despawn()
        }
    }

    override fun doAttach() {
        spineObject.skeleton.setSkin("")
        displayObject.visible = true
        setMoveSpeed(walkSpeedBase)
        // Picks direction 1 or 2 at random.
        setDirection(if (this.lazyStateMachine.nextBoolean()) 1 else 2)
        super.doAttach()
        updatePosition()
        landscape.view.requireStage().onMotion.add(::onStageMotion)
        stage2.effectManager.addListener("book_fall", this)
        addApproach(ApproachData("cat", 70f))
        addApproach(ApproachData("dog", 110f))
    }

    fun runTo2(state: Int) {
        if (logging && DebugFlags.enabled) {
            log("===${displayObject.name}.runTo()")
        }
        // The offset uses the target node's rules, but state is not updated, so isAtSpot and
        // runAway2 still use the old node.
        val move = makeMoveOffset(state)
        clearQueue()
        queueCommand(StartMoveCommand(true))
        enqueue(SetOffsetCommand::class, move)
        enqueue(MoveCommand::class, state, MoveCommand.MoveType.MOVE_OFFSET)
        // Queued last, so walk mode applies after the fast move.
        enqueue(SetModeWalkAction::class)
        setStateByClass(ThinkingCommand::class)
    }

    fun graze2(type: Int) {
        if (logging && DebugFlags.enabled) {
            log("===${displayObject.name}.graze()")
        }
        // Zeroing pauseMs stops a pending countdown from calling runAway2.
        pauseMs = 0
        setMoveMode("walk")
        setMoveSpeed(walkSpeedBase)
        clearQueue()
        scheduleActions(type)
        setStateByClass(ThinkingCommand::class)
    }

    override fun onEvent(e: Any?) {
        onBookFall(e as EventDispatcher.Event)
    }

    override fun doTick(dt: Long) {
        if (pauseMs > 0) {
            // dt is taken as milliseconds. With pauseMs 500 and dt 16, flight starts on the 32nd
            // tick, after which pauseMs stays at or below zero until setPause runs again.
            pauseMs -= dt.toInt()
            if (pauseMs <= 0) {
                runAway2()
            }
        }
        super.doTick(dt)
    }

    fun scatter2(type: Int) {
        if (logging && DebugFlags.enabled) {
            log("===${displayObject.name}.scatter($type)")
        }
        // Teleports the display to the node position plus a random offset plus originOffset,
        // mapping 2D y to worldZ. It sets state but queues nothing.
        val s = navGraph.findNode(type)
        val w = s.position.add(makeMoveOffset(type))
        displayObject.worldX = w.data[0] + originOffset.data[0]
        displayObject.worldZ = w.data[1] + originOffset.data[1]
        state = type
    }

    fun setPause(ms: Int) {
        // Ignored while a countdown is running; an ms of zero or less never starts one.
        if (pauseMs > 0) return
        pauseMs = ms
    }

    override fun onInit() {
        // Returns with an empty queue when the spine state is null.
        if (spineObject.state.isNull()) return
        // While the ticker is paused, only a single idle is queued instead of the full schedule.
        if (this.landscape.view.context.ticker.isPaused()) {
            enqueue(IdleAction::class, Random.nextInt(3000, 6000))
        } else {
            scheduleActions(state)
        }
    }
}
