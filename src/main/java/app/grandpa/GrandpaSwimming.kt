/*
 * Runs a villager's swim outing as a queue of commands. initialize places the actor and queues the
 * walk out of the house to the shore, and onInit queues the water routine and the walk back home.
 * Each inner Command plays one step through its start and per-frame update until it calls finish,
 * and the duck flag switches to a separate set of duck clips and commands. Two extra spine actors
 * show a one-shot splash and a looping wake, and the swim commands share targetX and velocity as
 * their goal and heading. A "rain" event rebuilds the queue so the actor leaves the water and
 * heads home early.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.DelayAction
import action.EndAction
import action.IdleAction
import action.MoveCommand
import action.SetModeRunAction
import action.SetModeWalkAction
import action.SetOffsetCommand
import action.ThinkingCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import event.EventDispatcher
import geometry.Platform
import mood.Mood
import app.math.Vector2
import audio.SoundLoop
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs
import kotlin.math.roundToInt

class GrandpaSwimming(
    controller: VillageActorController,
    actor: SpineLandscapeActor,
    private val duck: Boolean,
    private val mood: Mood,
    variant: Int = 0,
) : UmbrellaActor("grandpa_swimming", controller, actor, variant), EventDispatcher.EventListener<Any?> {
    /**
     * Created in onBeforeStart, so dispose and every command that touches it need onBeforeStart to
     * have run; shows the one-shot splash for jumps, dives and surfacing.
     */
    private lateinit var splashActor: SpineLandscapeActor
    /**
     * The looping wake shown behind the swimmer; the commands mostly hide it by setting its alpha
     * to 0 rather than its visibility.
     */
    private lateinit var splashLoopActor: SpineLandscapeActor
    /**
     * Goal x of the current swim, slide or sit-back command, set in its start as node 18's x plus
     * that command's offset; each start overwrites it.
     */
    private var targetX = 0f
    /**
     * Not a speed: targetX minus the actor's x when the command started, so only its sign is read,
     * as the heading and to pick which side of targetX ends the command. E.g. targetX 300 from x
     * 100 gives 200, so the command ends once x reaches 300 or more.
     */
    private var velocity = 0f
    /**
     * Set only by the duck mode commands; while non-null it replaces the parent's direction clip,
     * and getCurrentSpeed matches the current clip against it.
     */
    private var modeAnimation: String? = null
    private val splashActorSpine: SpineObject
        get() = splashActor.spine

    private val splashLoopActorSpine: SpineObject
        get() = splashLoopActor.spine

    private lateinit var splashSound: SoundLoop
    /**
     * Returned by getSpeedScale for the four swim loops below instead of the parent's value.
     */
    private var speedScale: Float = 1f / baseSpeed

    override fun pickDirectionAnim(speed: Float, turn: Boolean): String {
        val result = modeAnimation
        if (result != null) {
            return result
        }
        return super.pickDirectionAnim(speed, turn)
    }

    override fun getSpeedScale(variant: Int, anim: String): Float {
        return when (anim) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" ->
                speedScale
            else -> super.getSpeedScale(variant, anim)
        }
    }

    /**
     * A duck outing always uses variant 0.
     */
    override fun getRandomVariant(): Int = if (duck) 0 else super.getRandomVariant()

    override fun onBeforeStart() {
        super.onBeforeStart()
        // The one-shot splash and the looping wake each get their own spine actor with its own
        // scale.
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }


    /**
     * For a duck the actor and door clips come from the duck set, whatever the variant.
     */
    override fun getHomeInAnimation(variant: Int): Pair<String, String> {
        if (duck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getHomeInAnimation(variant)
    }

    override fun getHomeOutAnimation(run: Boolean): Pair<String, String> {
        if (duck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getHomeOutAnimation(run)
    }

    /**
     * The when compares anim with each branch value in turn, so the quack clip is checked first
     * and gets a fixed 0.1. If anim equals the current modeAnimation, a name holding "run" such as
     * "duck/run" uses runSpeed, and any other, such as "duck/walk", uses worldScale times
     * walkSpeed. With no clip on track 0 the speed is 0.
     */
    override fun getCurrentSpeed(): Float {
            val anim = spineObject.state.getCurrent(0)?.animationName ?: return 0f
            return when (anim) {
                "duck/krya_krya" -> 0.1f
                modeAnimation -> if (anim.contains("run")) runSpeed else worldScale * walkSpeed
                else -> super.getCurrentSpeed()
            }
        }

    /**
     * Checks run top to bottom, so a rule on next alone wins over the cur-and-next rule: swim to
     * swim blends in 0, while swim to idle blends in 0.5 s. Any home_out clip cuts in with no
     * blend.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        return when {
            next == "swimming/float" -> 0f
            next == "swimming/swim_start" -> 0.2f
            next == "swimming/swim" -> 0f
            next == "swimming/run" -> 0.3f
            cur == "swimming/swim" && next == "swimming/idle" -> 0.5f
            next == "duck/swimming_idle2" -> 0.8f
            next.contains("home_out") -> 0f
            else -> super.getBlendDuration(cur, next)
        }
    }

    /**
     * Removes the rain listener that initialize adds last, then frees both splash actors.
     */
    override fun dispose() {
        super.dispose()
        eventQueue.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun initialize() {
        // The actor starts hidden at node 2, the same node the walk home targets, 2 units further
        // along z.
        val point = navGraph.getNode(2).position
        actor.worldX = point.values[0]
        actor.worldZ = point.values[1] + 2f
        actor.isVisible = false
        // Played by JumpAction when the actor hits the water.
        splashSound = createSound("village/village_splash.ogg")
        // The skeleton and naked-skin states are queued ahead of every other command.
        queueCommand(GrandpaSkelState())
        queueCommand(SkinNakedState())
        // With flag 1 the actor starts visible at the shore point (18), facing direction 2, and
        // every door and home-out step below is skipped.
        if (hasFlag(1)) {
            actor.isVisible = true
            val doorPoint = navGraph.getNode(18).position
            actor.worldX = doorPoint.values[0]
            actor.worldZ = doorPoint.values[1] + 40
            direction = 2
        }
        // Four branches: hurried or calm, duck or not. Without flag 1 each waits for the door,
        // comes out of the house, sets a run or walk mode and moves to node 18 with an offset.
        // Every branch but the calm non-duck one ends with a walk-mode command; that one ends with
        // TryWaterAction.
        if (mood.isInHurry()) {
            if (duck) {
                if (!hasFlag(1)) {
                    queueCommand(WaitDoorAction())
                    queueCommand(HomeOutAction(0))
                    // Sets modeAnimation to "duck/run", which getCurrentSpeed turns into runSpeed.
                    queueCommand(DuckSetModeRunAction())
                    queueCommand(SetOffsetCommand(0, 40))
                    queueCommand(MoveCommand(18, MoveCommand.MoveType.MOVE_OFFSET))
                }
                // Queued even with flag 1, so the duck is made visible and put in walk mode at the
                // shore.
                queueCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    queueCommand(WaitDoorAction())
                    // HomeRunOutAction places the actor at node 2 by itself and plays the running
                    // exit.
                    queueCommand(HomeRunOutAction())
                    queueCommand(SetModeRunAction())
                    queueCommand(SetOffsetCommand(0, 40))
                    queueCommand(MoveCommand(18, MoveCommand.MoveType.MOVE_OFFSET))
                }
                queueCommand(SetModeWalkAction())
            }
        } else {
            if (duck) {
                if (!hasFlag(1)) {
                    queueCommand(WaitDoorAction())
                    queueCommand(HomeOutAction(0))
                    queueCommand(DuckSetModeWalkAction())
                    queueCommand(SetOffsetCommand(0, 40))
                    queueCommand(MoveCommand(18, MoveCommand.MoveType.MOVE_OFFSET))
                }
                queueCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    queueCommand(WaitDoorAction())
                    queueCommand(HomeOutAction(0))
                    // Stretching happens only on a calm, non-duck outing outside a rain world.
                    if (mood.wantsToStretch() && !isRainWorld) {
                        queueCommand(StretchState())
                    }
                    queueCommand(SetModeWalkAction())
                    queueCommand(SetOffsetCommand(50, 40))
                    queueCommand(MoveCommand(18, MoveCommand.MoveType.MOVE_OFFSET))
                }
                // Only the calm non-duck outing tests the water; with flag 1 it is the only
                // command this branch queues.
                queueCommand(TryWaterAction())
            }
        }
        super.initialize()
        // Added only after the queue is built; dispose removes it.
        eventQueue.addListener("rain", this)
    }

    fun onRainEvent(event: EventDispatcher.Event) {
        if (event.type != "rain") return
        // Rain that comes while climbing out is ignored, leaving the queue as it is.
        if (currentCmdType in listOf(ComeAshoreAction::class, DuckComeAshoreAction::class)) return
        // The rest of the queue is dropped and rebuilt from the current command: walk mode first,
        // then an exit from the water where needed, then the walk home.
        clearCommands()
        queueCommand(SetModeWalkAction())
        // For a jump or water test, the current command's class goes to queueByClass before the
        // exit steps below.
        if (currentCmdType in listOf(JumpAction::class, TryWaterAction::class)) {
            queueByClass(currentCmdType, 0)
        }
        // The actor counts as in the water during a DelayAction or any outing command except the
        // water test, the run out of the house and the duck mode switches. A jump matches both
        // this test and the one above.
        if (currentCmdType in listOf(DelayAction::class) ||
            currentCmdType in actionClasses && currentCmdType !in
            listOf(
                TryWaterAction::class,
                HomeRunOutAction::class,
                DuckSetModeRunAction::class,
                DuckSetModeWalkAction::class
            )
        ) {
            if (duck) {
                // The duck turns to direction 1, swims to node 18's x plus 90 and climbs out.
                queueCommand(DuckFlipAction(0))
                queueCommand(DuckSwimAction(90))
                queueCommand(DuckComeAshoreAction())
            } else {
                // A swimmer mid-dive or in a delay only needs to surface. Otherwise, if direction2
                // is 2, it first dives and then surfaces facing direction 1; already facing 1, it
                // swims on from the surface.
                if (currentCmdType != DiveAction::class && currentCmdType != DelayAction::class) {
                    if (direction2 == 2) {
                        queueCommand(DiveAction())
                        queueCommand(SurfaceAction(0))
                    }
                } else {
                    queueCommand(SurfaceAction(0))
                }
                // Swims to node 18's x plus 140 × 1.5624999, about 218.75, idles, then climbs out.
                queueCommand(SwimAction(140))
                queueCommand(IdleSwimAction(500))
                queueCommand(ComeAshoreAction())
            }
        }
        // Every rain path ends the same way as onInit: back to node 2, through the door and home.
        queueCommand(MoveCommand(2, MoveCommand.MoveType.MOVE))
        queueCommand(WaitDoorAction())
        queueCommand(HomeInAction())
        queueCommand(EndAction())
        setStateByClass(ThinkingCommand::class)
    }

    /**
     * Expects every payload on the "rain" channel to be an EventDispatcher.Event; anything else
     * throws at the cast.
     */
    override fun onEvent(event: Any?) {
        onRainEvent(event as EventDispatcher.Event)
    }


    /**
     * Queues the water routine: the jump, c rounds of swimming, then leaving the water and walking
     * home. c is energy times 5 rounded, at least 1: energy 0.5 gives 2.5, rounded up to 3 rounds,
     * and energy 0 still gives 1. m is patience times 9000 and widens the duck's rests, e.g.
     * patience 0.5 lets a rest run from 4000 up to about 10500 ms.
     */
    override fun onInit() {
        queueCommand(JumpAction())
        val c = (mood.energy * 5f).roundToInt().coerceAtLeast(1)
        val m = (mood.patience() * (15000 - 6000)).toInt()
        for (i in 0 until c) {
            // Each duck round swims to node 18's x plus 350, slides or sits back and rests, maybe
            // quacks and turns to direction 1. Between rounds it swims out to 450, rests and turns
            // to direction 2; the last round instead swims to 350 and slides to 90.
            if (duck) {
                queueCommand(DuckSwimAction(350))
                if (lazyStateMachine.nextBoolean()) {
                    queueCommand(DuckSlideAction(750))
                } else {
                    queueCommand(DuckSitBackAction(750))
                    queueCommand(DelayAction(lazyStateMachine.nextInt(4000, 6000 + m)))
                }
                if (lazyStateMachine.nextBoolean()) {
                    queueCommand(DuckQuackAction())
                }
                queueCommand(DuckFlipAction(0))
                if (i < c - 1) {
                    queueCommand(DuckSwimAction(450))
                    if (lazyStateMachine.nextBoolean()) {
                        queueCommand(DuckSlideAction(200))
                    } else {
                        queueCommand(DuckSitBackAction(200))
                        queueCommand(DelayAction(lazyStateMachine.nextInt(4000, 6000 + m)))
                    }
                    queueCommand(DuckFlipAction(1))
                } else {
                    queueCommand(DuckSwimAction(350))
                    queueCommand(DuckSlideAction(90))
                }
            } else {
                // Each swimmer round waits underwater 3 to 5 s, surfaces facing 2, idles, swims to
                // offset 550, dives, waits, surfaces facing 1, idles, swims back to offset 120 and
                // dives again, so every round ends underwater.
                queueCommand(DelayAction(lazyStateMachine.nextInt(3000, 5000)))
                queueCommand(SurfaceAction(1))
                queueCommand(IdleSwimAction(lazyStateMachine.nextInt(1000, 5000)))
                queueCommand(SwimAction(550))
                queueCommand(DiveAction())
                queueCommand(DelayAction(lazyStateMachine.nextInt(3000, 5000)))
                queueCommand(SurfaceAction(0))
                queueCommand(IdleSwimAction(lazyStateMachine.nextInt(0 + 1000, 5000)))
                queueCommand(SwimAction(120))
                queueCommand(DiveAction())
            }
        }
        if (duck) {
            queueCommand(DuckComeAshoreAction())
        } else {
            // The last round ends in a dive, so the swimmer surfaces facing 1 before climbing out.
            queueCommand(DelayAction(500))
            queueCommand(SurfaceAction(0))
            queueCommand(ComeAshoreAction())
        }
        queueCommand(MoveCommand(2, MoveCommand.MoveType.MOVE))
        queueCommand(WaitDoorAction())
        queueCommand(HomeInAction())
        queueCommand(EndAction())
    }

    /**
     * Plays the jump into the water, choosing the clip from whether the clip on track 0 at start
     * is a run.
     */
    inner class JumpAction : Command() {
        override val description = "jump"

        override fun update(dt: Float) {
            // The duck is pushed forward at walk speed during the jump; the swimmer gets a zero
            // target force.
            if (duck) {
                applyForce(Vector2(worldScale * walkSpeed, 0f), 2f, dt)
            } else {
                applyForce(Vector2(0f), 2f, dt)
            }
            val entry = tracks[0]
            if (entry == null || entry.isComplete()) {
                // When the clip ends the swimmer is moved 164.06248 units along x and the splash
                // is shown at the new spot; the duck's splash is set up in start instead.
                if (!duck) {
                    actor.setWorldX(actor.getWorldX() + 164.06248f)
                    splashActor.setWorldX(actor.getWorldX())
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ())
                    splashActor.isVisible = true
                    splashActorSpine.setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }

        override fun start() {
            val folder = if (duck) "duck" else "swimming"
            val anim1 = trackAnims[0]
            var dx = 0f
            var frames = 0
            var delay: Long = 0
            // A jump after a run is shorter: 35 frames and 850 ms against 60 frames and 1800 ms,
            // and the duck's splash lands 250 instead of 280 units ahead.
            if (anim1.contains("run")) {
                playAnimation(0, "$folder/jump_after_run", false)
                dx = 250f
                frames = 35
                delay = 850
            } else {
                playAnimation(0, "$folder/jump_water", false)
                dx = 280f
                frames = 60
                delay = 1800
            }
            if (duck) {
                splashActor.setWorldX(actor.getWorldX() + dx)
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1f)
                // animation frames at 30 fps
                val duration = frames / 30f
                // The duck's sound and splash start once the jump's frames have played: 35 frames
                // give 1166 ms, 60 frames 2000 ms.
                checkNotNull(Platform.getThreadController()).postDelayed({
                    playSound(splashSound)
                    splashActor.isVisible = true
                    splashActorSpine.getState().clearTrack(0)
                    splashActorSpine.getState().setAnimation(0, "animation", false)
                }, (duration * 1000).toLong())
            } else {
                // The swimmer gets only the delayed sound here; its splash is shown from update
                // when the clip ends.
                playSoundDelayed(delay, splashSound)
            }
        }
    }


    /**
     * Plays the dive and queues the splash's second clip 0.6 s later, at the actor's x and 1 unit
     * lower on z.
     */
    inner class DiveAction : Command() {
        override val description = "dive"

        override fun update(dt: Float) {
            splashLoopActorSpine.alpha = 0f
            val entry = tracks[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun start() {
            playAnimation(0, "swimming/dive", false)
            splashActor.setWorldX(actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(actor.getWorldZ() - 1f)
            splashActorSpine.getState().clearTrack(0)
            splashActorSpine.getState().addAnimation(0, "animation2", false, 0.6f)
        }
    }

    /**
     * Zeroes the x and z move velocity, then while get_out_of_water plays shifts the duck toward
     * lower x at 33 units per second, e.g. 0.5 s moves it 16.5; it ends when the track 0 clip
     * completes.
     */
    inner class DuckComeAshoreAction : Command() {
        override val description = "duckComeAshore"

        override fun update(dt: Float) {
            if (spineObject.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                actor.setWorldX(actor.getWorldX() - dt * 33f)
            }
            val entry = tracks[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun start() {
            // stop horizontal movement (x and z)
            val moveVector = moveVelocity
            val zero = Vector2(0f)
            moveVector.values[0] = zero.values[0]
            moveVector.values[2] = zero.values[1]
            playAnimation(0, "duck/get_out_of_water", false)
        }
    }


    /**
     * flipMode 1 turns the duck to direction 2, any other value to direction 1.
     */
    inner class DuckFlipAction(private val flipMode: Int) : Command() {
        override val description = "duckFlip"

        override fun update(dt: Float) {
            applyForce(Vector2(0f), 0.2f, dt)
        }

        override fun start() {
            val dir = if (flipMode == 1) 2 else 1
            // No rotation is needed when the duck already faces the wanted direction. The action
            // then finishes at once and moves on to the next command.
            if (direction2 != dir) {
                direction = dir
                // The rotation clip plays twice: once before applyDirection changes the facing,
                // then again with zero mix; finish is posted to the thread controller when the
                // second one completes.
                val e = playAnimation(0, "duck/rotation", false)
                if (e != null) {
                    e.runOnComplete {
                        applyDirection()
                        val e = playAnimation(0, "duck/rotation", false, false, true)
                        e?.setMixDuration(0f)
                        e?.runOnComplete {
                            landscapeView.threadController.post { finish() }
                        }
                    }
                }
            } else {
                finish()
            }
        }
    }


    /**
     * Quacking keeps the walk update running but at the fixed 0.1 speed that getCurrentSpeed gives
     * the quack clip.
     */
    inner class DuckQuackAction : Command() {
        override val description = "duckQuack"

        override fun update(dt: Float) {
            // turnTime is forced to 0.2 only around updateWalk and restored afterwards, so other
            // commands keep their own value.
            val turnTime = this@GrandpaSwimming.turnTime
            this@GrandpaSwimming.turnTime = 0.2f
            updateWalk(0, dt)
            this@GrandpaSwimming.turnTime = turnTime
        }

        override fun start() {
            playAnimation(0, "duck/krya_krya", false)
        }
    }


    /**
     * Makes the duck visible, switches to run and sets modeAnimation so pickDirectionAnim and
     * getCurrentSpeed use "duck/run"; it finishes within start.
     */
    inner class DuckSetModeRunAction : Command() {
        override val description = "duckSetModeRun"

        override fun start() {
            actor.isVisible = true
            switchToRun()
            modeAnimation = "duck/run"
            finish()
        }
    }


    /**
     * Same as the run switch, but with walk mode and "duck/walk".
     */
    inner class DuckSetModeWalkAction : Command() {
        override val description = "duckSetModeWalk"

        override fun start() {
            actor.isVisible = true
            switchToWalk()
            modeAnimation = "duck/walk"
            finish()
        }
    }


    /**
     * Drifts toward node 18's x plus offset with idle2 looping under a 0.3 damping force. It stops
     * once x passes targetX on the side given by velocity's sign, or once the x move speed drops
     * below 0.1, by switching the state to ThinkingCommand.
     */
    inner class DuckSitBackAction(private val offset: Int) : Command() {
        override val description = "duckSitBack"

        override fun update(dt: Float) {
            applyForce(Vector2(0f), 0.3f, dt)
            if ((velocity > 0 && actor.getWorldX() >= targetX) ||
                velocity < 0 && actor.getWorldX() <= targetX || abs(moveVelocity.values[0]) < 0.1f
            ) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            val point = navGraph.getNode(18).position.values
            targetX = point.get(0) + offset
            velocity = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming_idle2", true)
        }
    }


    /**
     * Same stop rule as DuckSitBackAction, with the swimming_idle loop.
     */
    inner class DuckSlideAction(private val offset: Int) : Command() {
        override val description = "duckSlide"

        override fun update(dt: Float) {
            applyForce(Vector2(0f), 0.3f, dt)
            if ((velocity > 0 && actor.getWorldX() >= targetX) ||
                velocity < 0 && actor.getWorldX() <= targetX || abs(moveVelocity.values[0]) < 0.1f
            ) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            val point = navGraph.getNode(18).position.values
            targetX = point.get(0) + offset
            velocity = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming_idle", true)
        }
    }


    /**
     * The speed parameter is added to node 18's x to give targetX. E.g. with node 18 at x 0 and
     * the duck at x 100, 350 gives targetX 350 and velocity 250, so the force pushes at 2.5 ×
     * walkSpeed toward higher x until x reaches 350.
     */
    inner class DuckSwimAction(private val speed: Int) : Command() {
        override val description = "duckSwim"

        override fun update(dt: Float) {
            applyForce(
                Vector2(walkSpeed * 2.5f * Math.signum(velocity), 0f),
                2f,
                dt
            )
            if (velocity > 0 && actor.getWorldX() >= targetX) {
                finish()
            } else if (velocity < 0 && actor.getWorldX() <= targetX) {
                finish()
            }
        }

        override fun start() {
            val point = navGraph.getNode(18).position.values
            targetX = point.get(0) + speed
            velocity = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming", true)
        }
    }

    /**
     * Ends 0.6 s before the run-out clip does, e.g. at 1.4 s of a 2 s clip, or at once if track 0
     * is empty; after 1 s the actor is moved from z 457 to 455.
     */
    inner class HomeRunOutAction : Command() {
        override val description = "homeRunOut"

        override fun update(dt: Float) {
            val entry = tracks[0]
            if (entry == null) {
                finish()
            } else {
                if (entry.trackTime > 1f) {
                    actor.setWorldZ(455f)
                }
                val totalTime = entry.trackTime + entry.trackRemainingTime
                if (entry.isComplete() || entry.trackTime > totalTime - 0.6f) {
                    finish()
                }
            }
        }

        /**
         * Faces direction 2, places the actor at node 2's x and z 457, and plays the door's
         * running-open clip followed by its idle.
         */
        override fun start() {
            this@GrandpaSwimming.direction = 2
            applyDirection()
            val d = navGraph.getNode(2).position.values
            actor.worldX = d[0]
            actor.worldY = 0f
            actor.worldZ = 457f
            actor.isVisible = true
            playAnimation(0, "home_out/home_out_run", false)
            stage2.doorController.playAnimation("open_home_out_run", baseSpeed)
            stage2.doorController.playAnimation("idle", baseSpeed, true)
        }
    }


    /**
     * Only the looping idle clip is set here; the time goes to IdleAction.
     */
    inner class IdleSwimAction(time: Int) : IdleAction(time) {
        override val description = "idleSwim"

        override fun start() {
            playAnimation(0, "swimming/idle", true)
        }
    }


    /**
     * mode 1 faces direction 2, any other value direction 1, the same mapping as DuckFlipAction;
     * the splash's second clip plays at once, where DiveAction delays it 0.6 s.
     */
    inner class SurfaceAction(private val mode: Int) : Command() {
        override val description = "surface"

        override fun update(dt: Float) {
            splashLoopActorSpine.alpha = 0f
            val entry = tracks[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun start() {
            direction = if (mode == 1) 2 else 1
            applyDirection()
            playAnimation(0, "swimming/float", false)
            splashActor.setWorldX(actor.getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(actor.getWorldZ() - 1f)
            splashActorSpine.getState().setAnimation(0, "animation2", false)
        }
    }


    /**
     * Moves x each frame by signum(velocity) × dt × 50 × 1.5624999 × walkSpeed, e.g. about 7.8
     * units for walkSpeed 1 and dt 0.1, with the wake trailing about 54.7 units behind. Reaching
     * the goal toward higher x hides the wake actor; toward lower x it sets the wake's alpha to 0.
     */
    inner class SwimAction(private val distance: Int) : Command() {
        override val description = "swim"

        override fun update(dt: Float) {
            actor.setWorldX(actor.getWorldX() + (Math.signum(velocity) * dt * 50f * 1.5624999f * walkSpeed))

            splashLoopActor.setWorldX(actor.getWorldX() - Math.signum(velocity) * 35f * 1.5624999f)
            splashLoopActor.setWorldZ(actor.getWorldZ())
            if (velocity > 0 && actor.getWorldX() >= targetX) {
                finish()
                splashLoopActor.isVisible = false
            } else if (velocity < 0 && actor.getWorldX() <= targetX) {
                finish()
                splashLoopActorSpine.alpha = 0f
            }
        }

        override fun start() {
            val point = navGraph.getNode(18).position.values
            // E.g. distance 550 puts targetX about 859.4 units past node 18's x.
            targetX = point.get(0) + distance * 1.5624999f
            velocity = targetX - actor.getWorldX()
            playAnimation(0, "swimming/swim_start", true)
            playAnimation(0, "swimming/swim", true, true)
            splashLoopActorSpine.setAnimation(0, "animation", true, false)
            splashLoopActorSpine.alpha = 0.5f
            splashLoopActor.isVisible = true
        }
    }


    /**
     * Zeroes the x and z move velocity, plays get_out_of_water then the shake, and shifts toward
     * lower x by 33 × 1.5624999, about 51.6 units per second, only while the first clip plays; it
     * ends when the track 0 clip completes.
     */
    inner class ComeAshoreAction : Command() {
        override val description = "comeAshore"

        override fun update(dt: Float) {
            if (spineObject.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                actor.setWorldX(actor.getWorldX() - dt * 33f * 1.5624999f)
            }
            val entry = tracks[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun start() {
            // stop horizontal movement (x and z)
            val moveVector = moveVelocity
            val zero = Vector2(0f)
            moveVector.values[0] = zero.values[0]
            moveVector.values[2] = zero.values[1]
            playAnimation(0, "swimming/get_out_of_water", false)
            playAnimation(0, "swimming/shake_after_water", false, true)
       }
    }


    /**
     * Plays one of the two water-testing clips at random and keeps the wake hidden until it ends.
     */
    inner class TryWaterAction : Command() {
        override val description = "try_water"

        override fun update(dt: Float) {
            splashLoopActorSpine.alpha = 0f
            val entry = tracks[0]
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }

        override fun start() {
            if (lazyStateMachine.nextBoolean()) {
                playAnimation(0, "swimming/testing_water", false)
            } else {
                playAnimation(0, "swimming/testing_water2", false)
            }
        }
    }

    /**
     * onRainEvent reads actionClasses to tell whether the current command is part of the outing.
     */
    companion object {
        // commands that make up the swimming sequence
        private val actionClasses = arrayOf(
            JumpAction::class,
            SurfaceAction::class,
            SwimAction::class,
            DiveAction::class,
            TryWaterAction::class,
            ComeAshoreAction::class,
            HomeRunOutAction::class,
            DuckSetModeRunAction::class,
            DuckSetModeWalkAction::class,
            DuckComeAshoreAction::class,
            DuckSwimAction::class,
            DuckFlipAction::class,
            DuckSlideAction::class,
            DuckSitBackAction::class,
            DuckQuackAction::class
        )
    }
}
