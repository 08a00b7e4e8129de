/*
 * Runs a grandpa character who walks out to a dig spot, digs along the ground, and then goes home.
 * He may find treasure, dig a deep hole, or spray oil on the way. doStart picks the dig node (36
 * or 20), fixes spadePoint and queues the walk-out. onInit queues the next batch of commands,
 * based on rain, elapsed time, startMode and the animation on track 0. The inner Command classes
 * are registered with cmdFactory so that queueByClass can build them from arguments. They share
 * spadePoint, treasurePoint, isRainStarted, fading and the shovel and chest flags with the outer
 * class.
 */
package app.grandpa

import action.Command
import action.DelayAction
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetOffsetCommand
import action.StopMoveCommand
import action.ThinkingCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import event.EventDispatcher
import app.math.Vector2
import mood.Mood
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class GrandpaDigging(
    controller: GameController,
    actor: SpineLandscapeActor,
    private val mood: Mood,
    mode: Int = 0
) : UmbrellaActor("grandpa_digging", controller, actor, mode), EventDispatcher.EventListener<Any> {

    /** true, if rain has started */
    private var isRainStarted: Boolean = false

    /** the dig point */
    private var spadePoint = Vector2(0f, 0f)


    /** the actor that holds the animations */
    private var diggingActor: SpineLandscapeActor? = null

    /**
     * The rest of the class refers to these by index, so reordering the array changes behaviour.
     * For example, 0 is the dig loop, 6 is the deep hole and 13 is the shovel-in-hole animation.
     */
    private val animationNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )

    /**
     * Animations of diggingActor, not of the main actor. Index 0 plays during DigDeepAction and
     * index 2 is its initial animation.
     */
    private val spineAnimations = arrayOf(
        "dig_hole",
        "idle",
        "oil_jet"
    )

    /**
     * Nav node id chosen in doStart, either 36 or 20. It stays 0 until doStart runs.
     */
    private var digStyle = 0

    /**
     * Computed once at construction, so a later change to baseSpeed is not reflected here.
     */
    private val inverseSpeed = 1f / baseSpeed

    // position where the current dig line began
    private var treasurePoint = Vector2(0f, 0f)

    /**
     * Guards against attaching a second shovel or detaching one that is absent. Both hands detach
     * by the same name "shovel".
     */
    private var shovelRightOn = false
    private fun setShovelRight(show: Boolean) {
        if (show == shovelRightOn) return
        shovelRightOn = show
        if (show)
            // Hand 0 gets the shovel with a (-65, 55) offset rotated by -130 degrees;
            // setShovelLeft mirrors this on hand 1.
            attachHandItem(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130.0f), Vector2(0f), 0f, 130.0f)
        else
            detachItem("shovel")
    }

    private var shovelLeftOn = false
    private fun setShovelLeft(show: Boolean) {
        if (show == shovelLeftOn) return
        shovelLeftOn = show
        if (show)
            attachHandItem(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130.0f), Vector2(0f), 0f, 130f)
        else
            detachItem("shovel")
    }


    private var chestOn = false
    /**
     * Same guard pattern as the shovels; the chest goes to slot 2 with a 10-unit vertical offset.
     */
    private fun setChest(show: Boolean) {
        if (show == chestOn) return
        chestOn = show
        if (show)
            attachItem(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        else
            detachItem("chest")
    }

    /** start state */
    private val startMode = lazyStateMachine.nextInt(2)

    /**
     * Each factory casts its args, so queueing one of these commands with a wrong argument type
     * fails with ClassCastException when it is built.
     */
    init {
        directionLocked = true

        cmdFactory.register(PlayAnimationAction::class) { args -> PlayAnimationAction(args[0] as Int) }
        cmdFactory.register(BeginLineAction::class) { args -> BeginLineAction() }
        cmdFactory.register(WalkAndDigAction::class) { args -> WalkAndDigAction(args[0] as Int) }
        cmdFactory.register(DigDeepAction::class) { args -> DigDeepAction(args[0] as Int) }
        cmdFactory.register(TreasureAction::class) { args -> TreasureAction() }
        cmdFactory.register(ShowSpadeAction::class) { args -> ShowSpadeAction(args[0] as Boolean) }

    }

    /**
     * Detaches the chest and shovel regardless of the on flags, and stops listening for rain
     * before the base cleanup.
     */
    override fun doDispose() {
        diggingActor?.dispose()
        detachItem("chest")
        detachItem("shovel")
        eventQueue.unsubscribe(this)
        super.doDispose()
    }

    override fun doStart() {

        var spadePhase = Vector2(0f)

        digStyle = listOf(36, 20).random()

        when (digStyle) {
            20 -> {
                val entyPnt = navGraph.getNode(20).position
                val startPnt = navGraph.getNode(3).position
                // For node 20 the dig spot is node 20's position plus the node-3-to-node-20
                // difference scaled to 99%. The same spadePhase later drives SetOffsetCommand for
                // the walk out.
                spadePhase = entyPnt.sub(startPnt).scale(0.99f)
                spadePoint = navGraph.getNode(digStyle).position.add(spadePhase)
            }
            else -> {
                spadePoint = navGraph.getNode(digStyle).position
            }
        }

        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)

        // With flag 1 the actor is placed straight at the dig spot and the walk-out is skipped.
        // The 2D point's second component maps to worldZ.
        if (hasFlag(1)) {
            // restore position
            actor.worldX = spadePoint.data[0]
            actor.worldZ = spadePoint.data[1]
            if (digStyle == 20) {
                setDirection(2)
            }
        } else {
            // One time in five, an extra trip comes first: walk out, play forgot_something (index
            // 16), return home and wait 1000. Only then does the regular walk-out run.
            if (lazyStateMachine.nextInt(5) == 0) {
                addDigTasks(digStyle)
            }

            queueByClass(ShowSpadeAction::class, true)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            if (mood.isTired() && !hasHandItems()) queueByClass(UmbrellaActor.StretchState::class)

            // Node 20 is reached by routing to node 3 and then moving by the stored offset,
            // instead of routing to node 20 directly.
            if (digStyle == 20) {
                queueByClass(RouteToNodeAction::class, 3)
                queueByClass(SetOffsetCommand::class, spadePhase)
                queueByClass(MoveCommand::class, digStyle, MoveCommand.MoveType.MOVE_OFFSET)
            } else {
                queueByClass(RouteToNodeAction::class, digStyle)
            }
            queueByClass(StopMoveCommand::class)
        }

        super.doStart()

        // The rain subscription comes after super.doStart; doDispose removes it.
        eventQueue.subscribe("rain", this)
    }

    override fun onUpdate(l: Long) {
        super.onUpdate(l)
        findSpineObject()?.let {
            // Once fading is set, alpha drops by 1/9 per second (l is in milliseconds). A full
            // fade from 1 takes 9 seconds, and a 16 ms frame removes about 0.0018.
            if (fading) {
                it.alpha = it.alpha - l / 1000.0f / 9.0f
            }
        }
    }



    override fun onInit() {
        // True only when the looping dig animation is current on track 0.
        val isDigging = listOf(animationNames[0]).contains(trackAnims[0])

        // The homeward branch: play dig_finish2, show the spade, move back to the dig node, route
        // to node 2 and go inside. It wins over startMode.
        if (isRainStarted || elapsedTime > 180f) {
            queueByClass(PlayAnimationAction::class, 3)
            queueByClass(ShowSpadeAction::class, true)
            queueByClass(MoveCommand::class, this.digStyle, MoveCommand.MoveType.MOVE)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        } else if (startMode == 0) {
            if (isDigging) {
                // One time in five a treasure is found and the character goes home.
                if (lazyStateMachine.nextInt(5) == 0) {
                    queueByClass(TreasureAction::class)
                    queueByClass(MoveCommand::class, digStyle, MoveCommand.MoveType.MOVE)
                    queueByClass(RouteToNodeAction::class, 2)
                    queueByClass(WaitDoorAction::class)
                    queueByClass(HandHeadActor.HomeInAction::class)
                    queueByClass(EndAction::class)
                } else {
                    val doTheTwist = mood.level

                    val treasureProbability = lazyStateMachine.nextFloat()
                    // Lower mood levels make the sweat pause more likely. For example, level 0.75
                    // gives a threshold of sqrt(0.25) = 0.5, so a draw below 0.5 counts as nearby.
                    val treasureWasNearby = treasureProbability < sqrt(1.0f - doTheTwist)

                    val dx = actor.worldX - treasurePoint.data[0]
                    // Once the character is more than 125 units from where the line began, he
                    // turns and starts a new line. Turn 0 applies when he is to the right of the
                    // start, turn 1 when to the left.
                    if (dx > 0 && abs(dx) > 125f) {

                        if (treasureWasNearby) queueByClass(PlayAnimationAction::class, 5)
                        queueByClass(HandHeadActor.TurnAction::class, 0)
                        queueByClass(BeginLineAction::class)
                        queueByClass(WalkAndDigAction::class, 10)
                    } else if (dx < 0 && abs(dx) > 125f) {
                        if (treasureWasNearby) queueByClass(PlayAnimationAction::class, 5)
                        queueByClass(HandHeadActor.TurnAction::class, 1)
                        queueByClass(BeginLineAction::class)
                        queueByClass(WalkAndDigAction::class, 10)
                    } else { // dig around
                        if (treasureWasNearby) {
                            // 75 plus 65 covers the same 140 units as the plain case, with the
                            // dig_sweat animation (index 5) in between.
                            queueByClass(WalkAndDigAction::class, 75)
                            queueByClass(PlayAnimationAction::class, 5)
                            queueByClass(WalkAndDigAction::class, 65)
                        } else {
                            queueByClass(WalkAndDigAction::class, 140)
                        }
                    }
                }
            } else {
                // Not yet digging: hide the hand shovel, play dig_start2 (index 1) and begin a
                // line.
                queueByClass(ShowSpadeAction::class, false)
                queueByClass(PlayAnimationAction::class, 1)
                queueByClass(BeginLineAction::class)
                queueByClass(WalkAndDigAction::class, 10)
            }
        } else if (startMode == 1) {
            queueByClass(ShowSpadeAction::class, false)
            queueByClass(PlayAnimationAction::class, 1)
            queueByClass(BeginLineAction::class)
            queueByClass(WalkAndDigAction::class, 10)
            // Random deep-hole outcome from 0 to 3; DigDeepAction maps each value to a different
            // ending.
            val c = lazyStateMachine.nextInt(4)
            queueByClass(DigDeepAction::class, c)
            queueByClass(MoveCommand::class, this.digStyle, MoveCommand.MoveType.MOVE)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        }
    }

    /** digging animations are scaled by the inverse of the base speed */
    override fun getSpeedScale(index: Int, name: String): Float {
        // Indices 6 and 7 use 1 / baseSpeed evaluated at call time. The other digging animations
        // use the value cached in inverseSpeed, and everything else falls through to super.
        return when (name) {
            animationNames[6],
            animationNames[7] -> {
                1 / baseSpeed
            }
            else -> {
                if (name in animationNames)
                    inverseSpeed
                else
                    super.getSpeedScale(index, name)
            }
        }
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // add the digging
        addSpineActor("chest", "animation", 1.0f)
        addSpineActor("shovel", "animation", 1.0f)
        // The extra actor copies the main actor's scale and starts on the oil_jet animation; the
        // chest and shovel actors use scale 1.
        val a = addSpineActor("diging_add", spineAnimations[2], actor.scale)
        a.flipMode = 1
        diggingActor = a
    }

    override fun resolveRotationAnim(animation: String, rotate: Boolean): String? {
        var rotationAnim: String? = null
        // The dig loop and dig_sweat rotate with diging/rotation. Other digging animations use
        // "rotation/0", or null when not rotating. Non-digging animations are handled by super.
        if (animation == this.animationNames[0]
            || animation == this.animationNames[5]
        ) {
            if (rotate) {
                rotationAnim = this.animationNames[4]
            }
        } else if (animation in this.animationNames) {
            if (rotate) {
                rotationAnim = "rotation/0"

            }
        } else {
            rotationAnim = super.resolveRotationAnim(animation, rotate)
        }
        return rotationAnim
    }

    /** Override the speed retrieval */
    override fun getCurrentSpeed(): Float {
        // what is the current animation on track 0?
        val entry = this.spineObject.state.getCurrent(0)
        if (entry != null) {
            val animation = entry.animationName
            if (animation != null) {
                // phase is the fraction of the current loop cycle. A trackTime of 1.5 with a
                // duration of 2 gives 0.75, which is inside the window.
                val phase = entry.trackTime / entry.trackDuration % 1.0f
                if (animation == this.animationNames[0]) {
                    // Only this slice of the dig loop moves the character, at half walk speed, so
                    // he advances in steps. The rest of the loop returns 0 from the final line.
                    if (0.67391306f <= phase && phase <= 0.8152174f) {
                        return this.walkSpeedBase * 0.5f
                    }
                } else {
                    return super.getCurrentSpeed()
                }
            }
        }
        return 0.0f
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        return when (cur) {
            // Leaving the shovel-in-hole animation, or entering dig_start2, dig_finish2,
            // throw_out_shovel or throw_out_treasure, cuts over with no blend.
            this.animationNames[13] -> 0.0f
            else -> {
                when (next) {
                    this.animationNames[1],
                    this.animationNames[3],
                    this.animationNames[8],
                    this.animationNames[9] -> 0.0f
                    else -> {
                        super.getBlendDuration(cur, next)
                    }
                }
            }
        }
    }

    override fun onEvent(o: Any) {
        // Any payload that is not an EventDispatcher.Event fails the cast here.
        handleRainEvent(o as EventDispatcher.Event)
    }

    private fun findSpineObject(): SpineObject? {
        return diggingActor?.spine
    }

    // ----------------------------------------------------------
    // Macros
    // ----------------------------------------------------------

    /**
     * Adds the tasks to walk, stop and dig
     */
    private fun addDigTasks(digStyle: Int) {
        queueByClass(HandHeadActor.HomeOutAction::class, 0)
        if (mood.isTired() && !hasHandItems()) queueByClass(UmbrellaActor.StretchState::class)
        if (digStyle == 20) {
            queueByClass(RouteToNodeAction::class, 3)
        } else {
            queueByClass(RouteToNodeAction::class, 34)
        }
        queueByClass(StopMoveCommand::class)
        queueByClass(PlayAnimationAction::class, 16)
        queueByClass(RouteToNodeAction::class, 2)
        queueByClass(WaitDoorAction::class)
        queueByClass(HandHeadActor.HomeInAction::class)
        queueByClass(DelayAction::class, 1000)
    }

    /**
     * Attaches the sound event listener to the entry
     */
    private fun attachListener(entry: SpineTrackEntry?) {
        entry?.setListener { _, trackIndex, _, evt ->
            // events "snd_<name>" on track 5 play the sound <name>.ogg
            val evtIndex = 5
            // Only track 5 events beginning with "snd_" play a sound. For example, "snd_dig" plays
            // "dig.ogg".
            if (trackIndex == evtIndex && evt.startsWith("snd_")) {
                val soundName = evt.substring(4)
                playSound("$soundName.ogg")
            }
        }
    }

    /**
     * Set by DigDeepAction when its track-0 animation ends; onUpdate then fades diggingActor.
     */
    private var fading = false

    /***
     * Handle rain events
     */
    fun handleRainEvent(event: EventDispatcher.Event) {
        if (event.name == "rain") {
            isRainStarted = true
            // Besides queueing SetModeRunAction, the flag ends any active WalkAndDigAction and
            // steers the next onInit to the homeward branch.
            queueByClass(SetModeRunAction::class)
        }
    }


    /**
     * Plays one of the digging animations
     */
    inner class PlayAnimationAction(private val index: Int): Command() {
        private val n = "action($index)"
        override val description: String
            get() = n

        override fun update3(f: Float) {
            advanceTrack(0, f)
        }
        override fun start() {
            // Plays once without looping; update3 advances track 0 while this command is active.
            playAnimation(0, animationNames[index], false)
        }
    }

    inner class BeginLineAction:Command() {
        private val n = "beginLine"
        override val description: String
            get() = n

        override fun start() {
            // Records where the current line begins for the 125-unit check in onInit. Setting
            // ThinkingCommand right away finishes this command within start.
            treasurePoint = worldPos2D
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class WalkAndDigAction(private val maxDistance: Int): Command() {
        private val n = "digs($maxDistance)"
        override val description: String
            get() = n


        override fun update3(dt: Float) {
            val direction = direction2

            val moveDirection = direction
            val speed = getCurrentSpeed()
            // While the dig loop is in its moving slice, the push uses turnTime; otherwise a fixed
            // 6 is used.
            val force = if (speed > 0f) turnTime else 6f
            applyForce(Vector2(speed * moveDirection, 0f), force, dt)
            val distance = abs(actor.worldX - spadePoint.data[0])
            // Ends on rain, after 180 of elapsed time, or once the horizontal distance from the
            // start reaches maxDistance. With 10, the character stops after about 10 units.
            if (isRainStarted || elapsedTime > 180f || distance >= maxDistance) {
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            // spadePoint is reset here, so each dig segment is measured from its own start and not
            // from the doStart dig spot.
            spadePoint = worldPos2D
            val entry = playAnimation(0, animationNames[0], true)
            attachListener(entry)
        }

    }

    /**
     * dig a deep hole
     */
    inner class DigDeepAction(private val digMode: Int) : Command() {
        private val n = "digDeep"

        override val description: String
            get() = n

        override fun start() {
            // Plays dig_hole once on track 0 with the sound listener, and starts the hole on
            // diggingActor with no mixing and facing the same way.
            val entry = playAnimation(0, this@GrandpaDigging.animationNames[6], false)

            attachListener(entry)
            diggingActor?.direction = actor.direction

            findSpineObject()?.setDefaultMix(0f)
            findSpineObject()?.setAnimation(0, spineAnimations[0], false)


            // after dig finished...
            when (digMode) {
                // Each mode chains a different ending onto completion. 0 climbs out; 1 throws out
                // oil, plays scratch_head and starts the oil jet; 2 throws out the treasure,
                // climbs out and plays hole_treasure. Modes 0 to 2 remove the right-hand shovel.
                0 -> entry?.runOnComplete {
                    this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animationNames[10], false)
                    // remove shovel
                    setShovelRight(false)
                }
                1 -> entry?.runOnComplete {
                    this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animationNames[7], false)
                    this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animationNames[15], false, true)
                    val spineObject = findSpineObject()
                    spineObject?.setAnimation(0, spineAnimations[2], false)
                    // remove shovel
                    setShovelRight(false)
                }
                2 -> entry?.runOnComplete {
                    attachListener(playAnimation(0, this@GrandpaDigging.animationNames[9], false))
                    this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animationNames[12], false, true)
                    this@GrandpaDigging.playAnimation(0, this@GrandpaDigging.animationNames[14], false, true)
                    // remove shovel
                    setShovelRight(false)
                }
                // Mode 3 throws out the shovel, climbs out and plays hole_shovel; it does not hide
                // the hand shovel.
                3 -> entry?.runOnComplete {
                    attachListener(playAnimation(0, animationNames[8], false))
                    playAnimation(0, animationNames[11], false, true)
                    attachListener(playAnimation(0, animationNames[13], false, true))
                }
            }
        }

        override fun update3(dt: Float) {
            // Keeps the hole actor visible and on the main actor, 4 units higher in Y, every
            // frame.
            diggingActor?.visible = true
            diggingActor?.worldX = actor.worldX
            diggingActor?.worldY = actor.worldY + 4f
            diggingActor?.worldZ = actor.worldZ


            // When track 0 ends, fading starts. Mode 2 gives him the chest; mode 3 shows the
            // shovel in both hands.
            waitForTrack(0, dt) {
                fading = true
                when (digMode) {
                    2 -> setChest(true)
                    3 -> {
                        setShovelRight(true)
                        setShovelLeft(true)
                    }
                }
            }
        }
    }

    /**
     * wait until treasure animation played
     */
    inner class TreasureAction : Command() {
        private val n = "treasure"

        override val description: String
            get() = n

        override fun start() {
            playAnimation(0, this@GrandpaDigging.animationNames[2], false)
        }

        override fun update3(dt: Float) {
            // The chest is attached only after the dig_treasure animation on track 0 finishes.
            waitForTrack(0, dt) { setChest(true) }
        }
    }

    /**
     * Shows or hides the spade
     */
    inner class ShowSpadeAction(private val doShow: Boolean): Command() {
        private val n =  "showSpade($doShow)"

        override val description: String
            get() = n

        /**
         * Like BeginLineAction, this ends itself in start by switching to ThinkingCommand, so it
         * takes no update time.
         */
        override fun start() {
            setShovelRight(doShow)
            setStateByClass(ThinkingCommand::class)
        }
    }

    companion object
}
