/*
 * Drives a spine-animated dog on top of BaseSpineActor. It sets blend times and playback speeds
 * per clip, and whenever the body clip on track 0 changes it layers a tail clip on track 1 and a
 * head clip on track 2. It handles eight "dog_fetch_*" events from eventQueue by queueing chains
 * of commands: walk to nav nodes, turn, jump, take or put down the stick, eat the sausage, be
 * petted. Commands end by switching back to ThinkingCommand. The flags carryingStick, catchReady,
 * headAllowed and stickAlpha are shared between onEvent, playAnimation and the inner commands. The
 * init block registers every inner command class with cmdFactory, each with a builder that reads
 * its constructor arguments from the passed array.
 */
package app.dog

import action.Command
import action.DelayAction
import action.DisableTurnsAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeOffsetAction
import action.SetModeWalkAction
import action.SetOffsetCommand
import action.StartMoveCommand
import action.StayAction
import action.StopMoveCommand
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import app.actor.BaseSpineActor
import app.grandpa.GrandpaDogPlay
import app.grandpa.GameController as VillageActorController
import event.EventDispatcher
import g8.Toggle
import ka.Interpolation
import app.math.Vector2
import math.BoneTransform as Vector3
import color.ColorUtil
import rs.core.event.EventQueue
import rs.lib.mp.spine.SpineTrackEntry
import geometry.AlignMath
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Abstract dog actor that also listens for EventDispatcher events; the events it subscribes to in
 * addEventListeners arrive in onEvent.
 */
abstract class DogActor(actor: SpineLandscapeActor) : BaseSpineActor("dog", actor, 0, null), EventDispatcher.EventListener<EventDispatcher.Event> {
    /**
     * Set by dog_fetch_start and cleared by dog_fetch_finish or onActivate. While set,
     * playAnimation picks the happy tail and stick-related heads, and TurnCommand pulls Z toward
     * the game's view.
     */
    private var carryingStick = false
    val isCarryingStick: Boolean get() = carryingStick
    private var headTimed = false
    /**
     * Armed by JumpCommand and TakeStickCommand, cleared by applyCommand and by an accepted catch,
     * so dog_fetch_catch acts at most once per arming.
     */
    private var catchReady = false
    /**
     * Its dispatch() is called once for each accepted catch in onEvent.
     */
    val events = EventQueue()

    private var sausageVisible = true

    /**
     * Gates the head clip on track 2 in playAnimation. AllowHeadCommand sets it, and the headTimed
     * check can only lower it.
     */
    private var headAllowed = true

    /**
     * update eases view.worldZ toward zTarget only while zRemaining, counted down in seconds, is
     * above zero.
     */
    protected var zRemaining = 0f
    protected var zTarget = 0f

    /**
     * The first matching rule wins, so order matters. For example, cur "idle/seat" with next
     * "jump/default" returns 0.5 from the earlier rule, before the generic "idle/" rule that would
     * give 0.3. A pair that matches no rule falls through to the base class.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0.0f
        }
        // Turn clips hand over with no blend, whatever comes next.
        if (cur.endsWith("/turn") || cur == "walk/old/turn_walk_run_walk") {
            return 0.0f
        }
        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.1f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0.0f
        }
        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }
        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }
        if (cur == ANIMATION_NAMES[3] && next == "walk/default") {
            return 0.1f
        }
        // This pair must stay above the rule below, which would otherwise give 0.3 for any clip
        // blending into the head-jump clip.
        if (cur == ANIMATION_NAMES[1] && next == "idle/track/head_stick") {
            return 0.2f
        }
        if (next == ANIMATION_NAMES[1]) {
            return 0.3f
        }
        // Switching to eat_sausage is instant from any clip.
        if (next == ANIMATION_NAMES[14]) {
            return 0.0f
        }
        if (cur == "idle/seat" && next == ANIMATION_NAMES[0]) {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == ANIMATION_NAMES[0]) {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == ANIMATION_NAMES[0] && next == "run/end") {
            return 0.2f
        }
        // head_stick also starts with "idle/track/head_", so this 0.0 rule must come before the
        // 0.5 rule for other head and tail clips.
        if (next.startsWith("idle/track/head_stick")) {
            return 0.0f
        }
        if (next.startsWith("idle/tail_") || next.startsWith("idle/track/head_")) {
            return 0.5f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * copyOfRange excludes its end, so this adds indices 3 to 13, "idle/sniffing" through
     * "idle/getting_up". It leaves out the jump clips and eat_sausage onward.
     */
    override fun getWalkAnimSet(): Set<String> {
        return super.getWalkAnimSet() + (ANIMATION_NAMES.copyOfRange(3, 14)).toSet()
    }

    /**
     * walk/default plays at 0.56, both jump clips at exactly 1.0 without asking the base class,
     * and every other clip takes the base scale.
     */
    override fun getSpeedScale(i: Int, name: String): Float {
        if (name == "walk/default") {
            return 0.56f
        }
        if (name != ANIMATION_NAMES[0] && name != ANIMATION_NAMES[1]) {
            return super.getSpeedScale(i, name)
        }
        return 1.0f
    }

    /**
     * Any new command disarms a pending catch, so a stale JumpCommand or TakeStickCommand arming
     * cannot fire under the next command.
     */
    override fun applyCommand(v: Command) {
        catchReady = false
        super.applyCommand(v)
    }

    /**
     * Speed comes from the clip on track 0 and its progress, trackTime / trackDuration. For
     * "jump/default" with the init values and timeScale 1: progress 0.2 gives runSpeed 420,
     * progress 0.5 gives walkSpeedBase 100. No track or a null name gives 0.
     */
    override fun getCurrentSpeed(): Float {
        val track = spineObject.state.getCurrent(0) ?: return 0.0f
        val animName = track.animationName
        if (animName != null) {
            // shakes_off stands still for the first 82% of the clip, then moves at walk speed.
            if (animName == ANIMATION_NAMES[6]) {
                if ((track.trackTime / track.trackDuration) <= 0.82f) {
                    return 0.0f
                }
                return this.walkSpeedBase
            } else if (animName == "run/end") {
                return this.walkSpeedBase
            } else if (animName == ANIMATION_NAMES[3]) {
                return this.walkSpeedBase * 0.8f
            } else if (animName == "walk/stay") {
                return 0.0f
            } else {
                if (animName == ANIMATION_NAMES[0]) {
                    val t = track.trackTime / track.trackDuration
                    // Throws if the state has a track 0 but the tracks array has no entry for it.
                    val entry = tracks[0] ?: throw IllegalStateException("Required value was null.")
                    return (if (t < 0.3636363648414612) runSpeed else this.walkSpeedBase) * entry.timeScale
                } else if (animName == "entrance_script/start_run" || animName == "entrance_script/run" || animName == "entrance_script/end_run" || animName == "entrance_script/walking") {
                    return 40.0f
                } else {
                    if (animName != "entrance_script/turn_walking_start") {
                        return super.getCurrentSpeed()
                    }
                    // Slows linearly to zero over the clip; halfway gives 40 × 0.5 = 20.
                    return 40.0f * (1.0f - track.trackTime / track.trackDuration)
                }
            }
        }
        return 0.0f
    }

    /**
     * Drops all of this actor's listeners and the stick attachment. If the dog was carrying the
     * stick while a GrandpaDogPlay was active, that game is marked finished before the stick state
     * is cleared.
     */
    override fun onActivate() {
        super.onActivate()
        eventQueue.removeAllListeners(this)
        removeAttachment("stick", "Stick-stick")
        val tsActor = findLevel()
        if (carryingStick && tsActor != null) {
            tsActor.setFinished(true)
        }
        carryingStick = false
        setStickAlpha(0.0f)
    }

    /**
     * Returns null unless the grandpa's script is a VillageActorController whose active script is
     * a GrandpaDogPlay.
     */
    private fun findLevel(): GrandpaDogPlay? {
        val script = stage.grandpaActor.script
        return (script as? VillageActorController)?.getActiveScript() as? GrandpaDogPlay
    }

    private fun stageActor(): SpineLandscapeActor? {
        return findLevel()?.stickActor
    }

    /**
     * Keep this list in step with removeEventListeners and with the branches of onEvent.
     */
    override fun addEventListeners() {
        super.addEventListeners()
        eventQueue.addListener("dog_fetch_start", this)
        eventQueue.addListener("dog_fetch_finish", this)
        eventQueue.addListener("dog_fetch_sausage", this)
        eventQueue.addListener("dog_fetch_jump", this)
        eventQueue.addListener("dog_fetch_catch", this)
        eventQueue.addListener("dog_fetch_throwover_start", this)
        eventQueue.addListener("dog_fetch_go_to_initial", this)
        eventQueue.addListener("dog_fetch_pet", this)
    }

    override fun removeEventListeners() {
        super.removeEventListeners()
        eventQueue.removeListener("dog_fetch_start", this)
        eventQueue.removeListener("dog_fetch_finish", this)
        eventQueue.removeListener("dog_fetch_sausage", this)
        eventQueue.removeListener("dog_fetch_jump", this)
        eventQueue.removeListener("dog_fetch_catch", this)
        eventQueue.removeListener("dog_fetch_throwover_start", this)
        eventQueue.removeListener("dog_fetch_go_to_initial", this)
        eventQueue.removeListener("dog_fetch_pet", this)
    }

    private fun setSausageVisible(z: Boolean) {
        sausageVisible = z
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorUtil.alphaTransform(if (z) 1.0f else 0.0f))
    }

    /**
     * Stores the value in stickAlpha, which playAnimation compares with 0.5 to choose head_stick,
     * and writes it as the fourth entry of the stick slot's color transform.
     */
    private fun setStickAlpha(a: Float) {
        stickAlpha = a
        spineObject.setSlotColorTransform("Stick-stick", floatArrayOf(1.0f, 1.0f, 1.0f, stickAlpha, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    /**
     * Each branch only queues commands; they run later, in queue order, after the current command.
     */
    override fun onEvent(event: EventDispatcher.Event) {
        val type = event.type
        when (type) {
            "dog_fetch_start" -> {
                // The scale argument is divided by view.scale. The stick is then hidden at alpha 0
                // until a catch shows it.
                attachToSpine("Stick-stick", "Stick/stick", 0.0f, GrandpaDogPlay.STICK_SCALE_RANGE.values[1] / this.view.scale, -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, true, "stick")
                setStickAlpha(0.0f)
                setSausageVisible(false)
                // Only the lowest bit of the data is tested below.
                val code = event.data.toUInt()
                this.carryingStick = true
                updateMode()
                // Bit 1 set: place the dog at node 0 right away instead of walking there
                if ((code and 1u) != 0u) {
                    val gp = navGraph.getNode(0).position
                    this.view.worldX = gp.values[0]
                    this.view.worldZ = gp.values[1] + 30.0f
                    velocity.values[0] = 0.0f
                    velocity.values[1] = 0.0f
                    velocity.values[2] = 0.0f
                    resetTracks()
                    setDirection(2)
                    syncDirection()
                } else {
                    // Walks to node 5, turns to side 1 and walks to node 0, both at offset (0,
                    // 30).
                    queueCommand(StartMoveCommand(true))
                    queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                    queueByClass(RouteToNodeOffsetAction::class, 5, true)
                    queueByClass(TurnCommand::class, 1)
                    queueByClass(SetModeWalkAction::class)
                    queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                    queueByClass(MoveCommand::class, 0, MoveCommand.MoveType.MOVE_OFFSET)
                }
                // Both branches end with the dog sitting and the actor back in ThinkingCommand.
                queueByClass(PlayAnimationCommand::class, "idle/seat_start", true)
                setStateByClass(ThinkingCommand::class)
            }

            "dog_fetch_finish" -> {
                // The attachment is removed even when not carrying. The flag, alpha and mode
                // change only if the stick was carried.
                this.removeAttachment("stick", "Stick-stick")
                if (!this.carryingStick)                    return
                                    this.carryingStick = false
                setStickAlpha(0.0f)
                updateMode()
            }

            "dog_fetch_sausage" -> {
                // Walks to node 1 at the sausage offset with turns disabled, then eats.
                queueByClass(DelayAction::class, 1000)
                queueByClass(SetOffsetCommand::class, GrandpaDogPlay.SAUSAGE_OFFSET, 27)
                queueByClass(DisableTurnsAction::class, true)
                queueByClass(SetModeWalkAction::class)
                queueByClass(MoveCommand::class, 1, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(EatSausageCommand::class)
            }

            "dog_fetch_pet" -> {
                // The head track is switched off for the whole petting and switched back on
                // afterwards.
                queueByClass(AllowHeadCommand::class, false)
                queueByClass(PetCommand::class)
                queueByClass(AllowHeadCommand::class, true)
            }

            "dog_fetch_catch" -> {
                // JumpCommand and TakeStickCommand may send catch more than once, and
                // TakeStickCommand each frame once alpha passes 0.9999. Clearing catchReady keeps
                // events.dispatch to a single call.
                if (catchReady) {
                    events.dispatch()
                    catchReady = false
                    // Show the stick in the dog's mouth immediately when grabbed
                    setStickAlpha(1.0f)
                }
            }

            "dog_fetch_jump" -> {
                // JumpCommand arms the catch; the dog then walks to node 1 at offset (-90, 27) and
                // puts the stick down.
                queueByClass(DelayAction::class, 1500)
                queueByClass(JumpCommand::class)
                queueByClass(SetOffsetCommand::class, -90, 27)
                queueByClass(DisableTurnsAction::class, true)
                queueByClass(MoveCommand::class, 1, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(DisableTurnsAction::class, false)
                queueByClass(StayAction::class, false)
                queueByClass(PutStickCommand::class)
            }

            "dog_fetch_throwover_start" -> {
                // Stops tail and head, turns into a run toward side 0, runs to node 23, then goes
                // to node 5 with the event data, negated, as first offset argument. After taking
                // the stick it runs back to node 23 and ends like dog_fetch_jump.
                queueByClass(DelayAction::class, 750)
                queueByClass(AllowHeadCommand::class, false)
                queueByClass(WaitTailCommand::class)
                queueByClass(WaitHeadCommand::class)
                queueByClass(TurnToRunCommand::class, 0)
                queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                queueByClass(MoveCommand::class, 23, MoveCommand.MoveType.MOVE_OFFSET)
                queueCommand(StopMoveCommand())
                queueByClass(SetOffsetCommand::class, -event.data, 30)
                queueByClass(MoveCommand::class, 5, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(TakeStickCommand::class)
                queueByClass(AllowHeadCommand::class, true)
                queueByClass(TurnToRunCommand::class, 1)
                queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                queueByClass(MoveCommand::class, 23, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(SetOffsetCommand::class, -90, 27)
                queueByClass(DisableTurnsAction::class, true)
                queueByClass(MoveCommand::class, 1, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(DisableTurnsAction::class, false)
                queueByClass(StayAction::class, false)
                queueByClass(PutStickCommand::class)
            }

            "dog_fetch_go_to_initial" -> {
                queueByClass(AllowHeadCommand::class, false)
                // The result of sausageCooldown.next() picks the branch. True walks to node 1 and
                // turns; false turns straight into a run. Both then go on to node 5, turn to side
                // 1 and sit at node 0.
                if (sausageCooldown.next()) {
                    queueByClass(SetOffsetCommand::class, 0.0f, 27.0f)
                    queueByClass(MoveCommand::class, 1, MoveCommand.MoveType.MOVE_OFFSET)
                    queueByClass(WaitTailCommand::class)
                    queueByClass(WaitHeadCommand::class)
                    queueByClass(TurnCommand::class, 0)
                    queueCommand(StartMoveCommand(true))
                } else {
                    queueByClass(WaitTailCommand::class)
                    queueByClass(WaitHeadCommand::class)
                    queueByClass(TurnToRunCommand::class, 0)
                }
                queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                queueByClass(MoveCommand::class, 5, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(WaitTailCommand::class)
                queueByClass(WaitHeadCommand::class)
                queueByClass(TurnCommand::class, 1)
                queueCommand(StopMoveCommand())
                queueByClass(SetOffsetCommand::class, 0.0f, 30.0f)
                queueByClass(MoveCommand::class, 0, MoveCommand.MoveType.MOVE_OFFSET)
                queueByClass(PlayAnimationCommand::class, "idle/seat_start", true)
                queueByClass(AllowHeadCommand::class, true)
            }
        }
    }

    /**
     * Tail and head are chosen only when the call replaced the entry on track 0, found by
     * comparing it before and after. The nested calls for tracks 1 and 2 pass other indices, so
     * they never re-enter this branch.
     */
    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, tailOnly: Boolean, switchToStay: Boolean, tailIntensity: Float): SpineTrackEntry? {
        val prevTrack0 = tracks[0]
        val track = super.playAnimation(trackIndex, name, loop, tailOnly, switchToStay, tailIntensity)
        if (trackIndex == 0 && prevTrack0 != tracks[0]) {
            // The pair holds the tail clip and its timeScale; a random happy tail plays at 0.4 to
            // 0.6 speed.
            val tail = if (carryingStick) {
                Pair("idle/track/tail_happy", 1.0f)
            } else {
                listOf(
                    Pair("idle/track/tail_1", 1.0f),
                    Pair("idle/track/tail_2", 1.0f),
                    Pair("idle/track/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                ).random()
            }
            // The pair holds the head clip and its loop flag; only head_stick loops.
            val head = if (stickAlpha > 0.5f) {
                Pair("idle/track/head_stick", true)
            } else if (carryingStick) {
                listOf(
                    Pair("idle/track/head_2", false),
                    Pair("idle/track/head_barks", false),
                    Pair("idle/track/head_breath", false)
                ).random()
            } else if (moveMode == "walk") {
                listOf(
                    Pair(moveMode + "/track/default_head", false),
                    Pair("idle/track/head_1", false),
                    Pair("idle/track/head_2", false),
                    Pair("idle/track/head_3", false),
                    Pair("idle/track/head_4", false),
                    Pair("idle/track/head_5", false),
                    Pair("idle/track/head_back_7", false),
                    Pair("idle/track/head_back_8", false),
                    Pair("idle/track/head_barks", false),
                    Pair("walk/track/default_sniff_short", false),
                    Pair("walk/track/default_sniff_short2", false)
                ).random()
            } else {
                listOf(
                    Pair(moveMode + "/track/default_head", false),
                    Pair("idle/head_barks", false)
                ).random()
            }
            // Locomotion gets tail plus optional head. run/start and run/end get a head only while
            // the stick shows. Idle clips outside idle/new get a tail and fade out the head. The
            // jump plays the head-jump clip once with no tail. Turns stop both layers, and
            // anything else stops the head.
            if (trackAnims[0] in setOf("walk/default", "run/default", "walk/stay")) {
                playAnimation(1, tail.first, true, false, switchToStay)
                tracks[1]?.timeScale = tail.second
                // Compares the expected track length with the head clip's length at its speed. For
                // example, 2 s at scale 0.5 is 4 s, so an estimatedDuration of 3 forbids it. Being
                // ANDed, it stays false until AllowHeadCommand sets it again.
                if (headTimed) {
                    val trackDuration = estimatedDuration
                    val trackTimeScale = baseSpeed * getSpeedScale(2, head.first)
                    val headDuration = spineObject.state.getAnimationDuration(head.first)
                    val headTrackDuration = headDuration / trackTimeScale
                    // The head animation is only allowed when it fits into the current track
                    this.headAllowed = this.headAllowed and (trackDuration > headTrackDuration)
                }
                if (this.headAllowed) {
                    playAnimation(2, head.first, head.second, false)
                } else {
                    stopTrack(2, 0.1f)
                }
            } else if (trackAnims[0] in setOf("run/start", "run/end")) {
                if (stickAlpha > 0.5f) {
                    playAnimation(2, head.first, head.second, false)
                }
            } else if (trackAnims[0].startsWith("idle/") && !trackAnims[0].startsWith("idle/new")) {
                playAnimation(1, tail.first, true, false, switchToStay)
                stopTrack(2, 0.3f)
                tracks[1]?.timeScale = tail.second
            } else if (trackAnims[0] == ANIMATION_NAMES[0]) {
                stopTrack(1, 0.2f)
                playAnimation(2, ANIMATION_NAMES[1], false, false)
            } else if (trackAnims[0].startsWith("walk/turn")) {
                stopTrack(1, 0.35f)
                stopTrack(2)
            } else if (trackAnims[0] == "run/turn") {
                stopTrack(1)
                stopTrack(2)
            } else {
                stopTrack(2)
            }
        }
        return track
    }

    /**
     * Hides the view and the sausage slot before the base reset. The check then throws
     * IllegalStateException if view.scale differs from 0.09374999 by 1e-6 or more.
     */
    override fun hideAndReset() {
        this.view.visible = false
        setSausageVisible(false)
        super.hideAndReset()
        check(abs(this.view.scale - 0.09374999f) < 1.0E-6f)
    }

    override fun update(l: Long) {
        super.update(l)
        // While the current command is ThinkingCommand, the state is set to it again every frame
        // after the base update.
        if (currentCmd is ThinkingCommand) {
            setStateByClass(ThinkingCommand::class)
        }
        // l is scaled by 0.001 and capped at 0.1, so l = 250 gives 0.1.
        val dt = min(l * 0.001f, 0.1f)
        if (zRemaining > 0f) {
            zRemaining -= dt
            // Ease Z toward zTarget while time remains
            this.view.worldZ = zTarget + (this.view.worldZ - zTarget) * exp(-dt * 3.0f)
        }
    }

    /**
     * Plays ANIMATION_NAMES[n] once on track 0 and waits for it to end; n outside 0..18 throws.
     * Indices 16 and 17, the two idle/new petting clips, reset the tracks first.
     */
    inner class ActionCommand(private val n: Int) : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "action"

        override fun update3(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun start() {
            if (n == 16 || n == 17) {
                resetTracks()
            }
            this@DogActor.view.visible = true
            playAnimation(0, ANIMATION_NAMES[n], false)
        }
    }

    /**
     * Finishes at once. The new headAllowed value only matters at the next change of track 0 in
     * playAnimation.
     */
    inner class AllowHeadCommand(private val allowed: Boolean) : Command() {
        override fun start() {
            headAllowed = allowed
            setStateByClass(ThinkingCommand::class)
        }

        override val description: String
            get() = name

        private val name: String
            get() = "allowHead($allowed)"
    }

    inner class BarksCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "barks"

        override fun update3(dt: Float) {
            waitForTrack(0, dt)
        }

        /**
         * Plays idle/barks on track 0 with the tailOnly argument true and sends "dog_bark" through
         * eventQueue.
         */
        override fun start() {
            playAnimation(0, ANIMATION_NAMES[5], false, true)
            eventQueue.dispatch(EventDispatcher.Event("dog_bark", this@DogActor))
        }
    }

    inner class EatSausageCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "eatSausage"

        override fun update3(dt: Float) {
            waitForTrack(0, dt) { this@DogActor.setSausageVisible(false) }
        }

        /**
         * Hides the game's sausage actor and shows the dog's own sausage slot. The dog is stopped
         * and the eating clip plays; the callback given to waitForTrack hides the slot again.
         */
        override fun start() {
            findLevel()?.sausageActor()?.visible = false
            setSausageVisible(true)
            velocity.values[0] = 0.0f
            velocity.values[1] = 0.0f
            velocity.values[2] = 0.0f
            playAnimation(0, ANIMATION_NAMES[14], false, false)
        }
    }

    /**
     * For n = 3, start plays the first howl and sets howlsLeft to 2. update3 then starts two more,
     * one each time track 0 is empty or complete.
     */
    inner class HowlCommand(private val n: Int) : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "howl"

        private var howlsLeft = 0

        private fun howlOnce() {
            playSound("village_dog_howl")
            playAnimation(0, ANIMATION_NAMES[11], false, true)
            eventQueue.dispatch(EventDispatcher.Event("dog_bark", this@DogActor))
        }

        override fun update3(dt: Float) {
            val track = tracks[0]
            if (howlsLeft > 0 && (track == null || track.isComplete)) {
                howlsLeft--
                howlOnce()
                return
            }
            waitForTrack(0, dt)
        }

        override fun start() {
            this@DogActor.view.visible = true
            this@DogActor.velocity.values[0] = 0.0f
            this@DogActor.velocity.values[1] = 0.0f
            this@DogActor.velocity.values[2] = 0.0f
            // A count of 0 is treated as one howl. The first howl starts here, and update3 starts
            // each further one after the previous clip on track 0 has ended.
            val n2 = if (n == 0) 1 else n
            howlsLeft = n2 - 1
            howlOnce()
        }
    }

    inner class JumpCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "jump"

        override fun update3(dt: Float) {
            waitForTrack(0, dt) { this@DogActor.onEvent(EventDispatcher.Event("dog_fetch_catch", this@DogActor)) }
        }

        /**
         * Hides the stick, records floorPosition in lastPosition and arms the catch. When the clip
         * ends, the callback sends dog_fetch_catch, which shows the stick.
         */
        override fun start() {
            playAnimation(0, ANIMATION_NAMES[0], false, true)
            setStickAlpha(0.0f)
            this@DogActor.lastPosition = this@DogActor.floorPosition
            catchReady = true
        }
    }

    /**
     * Plays seat_start on track 0 while easing the dog toward the game's floor position shifted by
     * -65 in X and +1 in Z. The command ends when the clip does, or at once if the game is gone.
     */
    inner class PetCommand : Command() {
        override val description: String
            get() = name

        private val name: String
            get() = "pet"

        override fun update3(dt: Float) {
            // The grandpa's game may have ended under the petting (another action took over).
            val level = findLevel() ?: return finish()
            val p = level.floorPosition
            p.values[0] = p.values[0] + -65
            p.values[1] = p.values[1] + 1.0f
            // exp(-2dt) keeps that share of the gap each frame; dt 0.016 keeps about 0.969,
            // closing about 3%.
            this@DogActor.view.worldX = p.values[0] + (this@DogActor.view.worldX - p.values[0]) * exp(-dt * 2.0f)
            this@DogActor.view.worldZ = p.values[1] + (this@DogActor.view.worldZ - p.values[1]) * exp(-dt * 2.0f)
            waitForTrack(0, dt)
        }

        override fun start() {
            playAnimation(0, "walk/end", false)
            playAnimation(0, ANIMATION_NAMES[7], false, true)
        }
    }

    inner class PutStickCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "putStick"

        /**
         * Throws if track 2 is empty. Progress is wrapped with % 1 and clamped to [0, 1].
         */
        override fun update3(dt: Float) {
            val headTrack = tracks[2] ?: throw IllegalStateException("Required value was null.")
            val t = kotlin.math.min(max(headTrack.trackTime / headTrack.trackDuration % 1.0f, 0.0f), 1.0f)
            // The edges passed to smoothstep are 0.55 then 0.45.
            setStickAlpha(Interpolation.smoothstep(t, 0.55f, 0.45f))
            val stage = stageActor()
            // Once alpha drops below 0.5, the stick actor is placed at the dog's X plus
            // BASE_STICK_OFFSET, just in front in Z, unrotated and shown.
            if (stage != null && stickAlpha < 0.5f) {
                stage.worldX = this@DogActor.view.worldX + GrandpaDogPlay.BASE_STICK_OFFSET.values[0]
                stage.worldY = GrandpaDogPlay.BASE_STICK_OFFSET.values[1]
                stage.worldZ = this@DogActor.view.worldZ + 1.0f
                stage.rotation = 0.0f
                stage.visible = true
            }
            waitForTrack(2, dt) { setStickAlpha(0.0f) }
        }

        override fun start() {
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, "idle/track/head_stick_down", false, false)
        }
    }

    /**
     * Takes Z from node n and X from the local position of the global origin. X is moved 50 left,
     * then capped at 50 left of the node. For example, node X 300 and computed X 400 give 350,
     * then min(350, 250) = 250. The dog is set running toward direction 2 and the command ends at
     * once.
     */
    inner class RunFromOffscreenCommand(private val n: Int) : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "runFromOffscreen($n)"

        override fun start() {
            val gp = navGraph.getNode(n).position
            val sp = Vector2(0.0f, 0.0f)
            this@DogActor.view.worldZ = gp.values[1]
            this@DogActor.view.screenX = parentContainer.globalToLocal(sp).values[0]
            this@DogActor.view.worldX = this@DogActor.view.worldX - 50.0f
            this@DogActor.view.worldX = kotlin.math.min(this@DogActor.view.worldX, gp.values[0] - 50.0f)
            setDirection(2)
            syncDirection(false)
            velocity.values[0] = runSpeed * AlignMath.directionOf(this@DogActor.direction2)
            velocity.values[2] = 0.0f
            switchToRun()
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class RunToOffscreenCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "runToOffscreen"

        /**
         * An inner MoveCommand that this command starts and advances itself, forwarding update3
         * each frame.
         */
        private lateinit var cmdMove: MoveCommand

        private var trackIndex = 0

        override fun update3(dt: Float) {
            cmdMove.update3(dt)
            if (isLeftOfEdgeAfterMove(50.0f)) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            // trackIndex holds an exit node: the first far exit when worldZ is above 450, else the
            // first near exit.
            trackIndex = if (this@DogActor.view.worldZ > 450.0f) villageLandscape.farExitNodes.first() else villageLandscape.nearExitNodes.first()
            this@DogActor.switchToRun()
            stopTrackOnly(false)
            this@DogActor.floorPosition = Vector2(0.0f)
            cmdMove = MoveCommand(trackIndex, MoveCommand.MoveType.MOVE)
            // The inner move gets the same owner, since it never passes through the queue.
            cmdMove.owner = owner
            cmdMove.start()
        }
    }

    inner class ScratchCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "scratch"

        override fun update3(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun start() {
            playSound("village_dog_scratching")
            playAnimation(0, ANIMATION_NAMES[4], false, true)
        }
    }

    /**
     * Arms the catch and plays head_stick_up on track 2. Each frame, while the head track, the
     * arming and the stick actor exist, the stick eases toward the dog plus CATCH_OFFSET. Its
     * alpha follows smoothstep of the head progress with edges 0.45 and 0.5167.
     */
    inner class TakeStickCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "takeStick"

        override fun start() {
            catchReady = true
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, ANIMATION_NAMES[2], false, false)
        }

        override fun update3(dt: Float) {
            val headTrack = tracks[2]
            val st = stageActor()
            if (headTrack != null && catchReady && st != null) {
                val targetX = this@DogActor.view.worldX + GrandpaDogPlay.CATCH_OFFSET.values[0]
                st.worldX = targetX + (st.worldX - targetX) * exp(-dt * 1.0f)
                val targetY = this@DogActor.view.worldY + GrandpaDogPlay.CATCH_OFFSET.values[1]
                st.worldY = targetY + (st.worldY - targetY) * exp(-dt * 1.0f)
                st.worldZ = this@DogActor.view.worldZ
                val t = headTrack.trackTime / headTrack.trackDuration % 1.0f
                this@DogActor.setStickAlpha(Interpolation.smoothstep(t, 0.45f, 0.51666665f))
                // The catch clears catchReady, so this block stops after the first time alpha
                // passes 0.9999. The end-of-clip catch below then does nothing.
                if (this@DogActor.stickAlpha > 0.9999f) {
                    this@DogActor.onEvent(EventDispatcher.Event("dog_fetch_catch", this@DogActor))
                }
            }
            waitForTrack(2, dt) { this@DogActor.onEvent(EventDispatcher.Event("dog_fetch_catch", this@DogActor)) }
        }
    }

    inner class TurnCommand(private val targetSide: Int) : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "turn"

        /**
         * (directionOf + 1) / 2 turns -1 into 0 and 1 into 1. If the dog already faces targetSide
         * it finishes at once; otherwise it plays the "<moveMode>/turn" clip.
         */
        override fun start() {
            if (targetSide == (AlignMath.directionOf(this@DogActor.direction2) + 1) / 2) {
                setStateByClass(ThinkingCommand::class)
            } else {
                playAnimation(0, "${this@DogActor.moveMode}/turn", false)
            }
        }

        override fun update3(dt: Float) {
            if (isCarryingStick) {
                val level = findLevel()
                if (level != null) {
                    val dx = kotlin.math.abs(this@DogActor.view.worldX - level.view.worldX)
                    // t is the X distance to the game's view divided by 100, clamped to [0, 1]. At
                    // dx 0, Z snaps to the target; at dx 25 it keeps 25% of the gap; at 100 or
                    // more it is unchanged. The target is the game's Z plus a value from -3 to 3
                    // scaled by randomFactor.
                    val t = kotlin.math.min(kotlin.math.max(dx / 100.0f, 0.0f), 1.0f)
                    val targetZ = level.view.worldZ + (6.0f * this@DogActor.randomFactor + -3.0f)
                    this@DogActor.view.worldZ = targetZ + (this@DogActor.view.worldZ - targetZ) * t
                }
            }
            val track = tracks[0]
            // When the turn clip ends, the direction is mapped, the dog moves at a quarter of
            // moveSpeed the new way, and the command returns to thinking.
            if (track == null || track.isComplete) {
                setDirection(AlignMath.mapAlignment(this@DogActor.direction2))
                setVelocity(Vector3(moveSpeed * 0.25f * AlignMath.directionOf(this@DogActor.direction2), 0.0f, 0.0f))
                syncDirection()
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    inner class TurnToRunCommand(private val targetSide: Int) : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "turn2run"

        /**
         * Same side test as TurnCommand. Otherwise it switches to run mode and plays the combined
         * walk-run turn clip, without the Z pull.
         */
        override fun start() {
            if (targetSide == (AlignMath.directionOf(this@DogActor.direction2) + 1) / 2) {
                setStateByClass(ThinkingCommand::class)
            } else {
                this@DogActor.switchToRun()
                playAnimation(0, "walk/old/turn_walk_run_walk", false)
            }
        }

        override fun update3(dt: Float) {
            val track = tracks[0]
            if (track == null || track.isComplete) {
                setDirection(AlignMath.mapAlignment(this@DogActor.direction2))
                setVelocity(Vector3(moveSpeed * 0.25f * AlignMath.directionOf(this@DogActor.direction2), 0.0f, 0.0f))
                syncDirection()
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    inner class WaitHeadCommand : Command() {

        override val description: String
            get() = name

        private val name: String
            get() = "waitHead"

        override fun update3(dt: Float) {
            waitForTrack(2, dt) { this@DogActor.stopTrack(2, 0.0f) }
        }

        /**
         * If no head clip is playing, track 2 is stopped and the command ends. Otherwise the head
         * plays at triple speed and is stopped when it finishes.
         */
        override fun start() {
            val entry = tracks[2]
            if (entry == null || entry.isComplete) {
                stopTrack(2, 0.0f)
                this@DogActor.setStateByClass(ThinkingCommand::class)
            } else {
                val e = tracks[2]
                e?.timeScale = 3.0f
            }
        }
    }

    inner class WaitTailCommand : Command() {

        private var n = 0

        override val description: String
            get() = name

        private val name: String
            get() = "waitTail"

        override fun update3(dt: Float) {
            moveUntilPredicate(dt) {
                n -= min(50, (dt * 1000.0f).toInt())
                n <= 0
            }
        }

        /**
         * Fades out the tail track over 300 × 0.001 = 0.3 s. update3 keeps moving and counts n
         * down by elapsed ms, at most 50 per frame. With 16 ms frames it ends after 19 frames;
         * with 100 ms frames, after 6.
         */
        override fun start() {
            n = 300
            stopTrack(1, n * 0.001f)
        }
    }

    companion object {
        /**
         * Indices are used directly elsewhere, so the order must stay: 0–1 jump clips, 3–13
         * walk-set idles, 16–17 trigger resetTracks in ActionCommand.
         */
        private val ANIMATION_NAMES = arrayOf(
            "jump/default",
            "jump/default_head_jump",
            "idle/track/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default"
        )
    }

    protected var lastPosition: Vector2 = Vector2(0.0f)

    /**
     * Its next() result picks the branch in dog_fetch_go_to_initial.
     */
    private val sausageCooldown = Toggle(1)

    private var stickAlpha = 0.0f

    /**
     * walkSpeedBase 100 and runSpeed 420 are the speeds getCurrentSpeed returns. Each registered
     * builder casts its array arguments to the constructor's types, so a wrong type throws
     * ClassCastException.
     */
    init {
        turnLimit = 1.0f
        walkSpeedBase = 100.0f
        runSpeed = 420.0f
        stepLength = 1.0f
        blendIn = 1.0f
        blendOut = 1.0f
        turnTime = 2.0f
        cmdFactory.register(TurnCommand::class) { TurnCommand(it[0] as Int) }
        cmdFactory.register(TurnToRunCommand::class) { TurnToRunCommand(it[0] as Int) }
        cmdFactory.register(WaitTailCommand::class) { WaitTailCommand() }
        cmdFactory.register(WaitHeadCommand::class) { WaitHeadCommand() }
        cmdFactory.register(JumpCommand::class) { JumpCommand() }
        cmdFactory.register(PetCommand::class) { PetCommand() }
        cmdFactory.register(EatSausageCommand::class) { EatSausageCommand() }
        cmdFactory.register(PutStickCommand::class) { PutStickCommand() }
        cmdFactory.register(TakeStickCommand::class) { TakeStickCommand() }
        cmdFactory.register(RunFromOffscreenCommand::class) { RunFromOffscreenCommand(it[0] as Int) }
        cmdFactory.register(RunToOffscreenCommand::class) { RunToOffscreenCommand() }
        cmdFactory.register(HowlCommand::class) { HowlCommand(it[0] as Int) }
        cmdFactory.register(ActionCommand::class) { ActionCommand(it[0] as Int) }
        cmdFactory.register(ScratchCommand::class) { ScratchCommand() }
        cmdFactory.register(BarksCommand::class) { BarksCommand() }
        cmdFactory.register(AllowHeadCommand::class) { AllowHeadCommand(it[0] as Boolean) }
    }
}
