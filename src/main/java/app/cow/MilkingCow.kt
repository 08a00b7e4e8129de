/*
 * Drives the grandma milking a cow. enter picks a nav node beside the cow and queues walking
 * there, waiting for the cow, turning to it and a milk animation. When onInit is called, it queues
 * either another milking loop or the finishing sequence back home. The milking animations come in
 * two variants, and a start index drawn once per instance keeps start, loop and end in the same
 * variant. Time spent in the loop accumulates in myMilkAmount, and a rain event or a total above
 * 10 ends the session. A separate bucket skeleton is loaded in onBeforeStart and animated from
 * Spine events on the milk animations. update keeps the actor from passing the cow in depth.
 */
package app.cow

import action.Command
import action.EndAction
import action.RouteToNodeAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import action.StayAction
import action.StopMoveCommand
import action.ThinkingCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import geometry.AlignMath
import dordalia.CowScript
import dordalia.CowSpawner
import event.EventDispatcher.Event
import event.EventDispatcher.EventListener
import app.math.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.min

class MilkingCow(
    controller: MilkBowlController,
    actor: SpineLandscapeActor,
    walkActor: Int
) : GrandmaCowBase("grandma_milk_cow", controller, actor, walkActor),
    EventListener<Any?> {
    private var myRainReceived = false
    private var myMilkAmount = 0f
    private lateinit var bucketActor: SpineLandscapeActor
    private var myBucketLowered = false
    private var myBucketRaised = false
    private var myMilkMode: String? = null
    /**
     * The array is laid out as pairs: index i is a start, i + 2 the matching loop and i + 4 the
     * matching end. enter and onInit rely on these offsets from myMilkStartIndex.
     */
    private val myMilkAnimations =
        arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2", "milk/end", "milk/end2")
    /**
     * This is drawn once at construction, so one instance keeps one variant for start, loop and
     * end.
     */
    private val myMilkStartIndex = lazyStateMachine.nextInt(2)
    /**
     * Holds a nav graph node index passed to navGraph.node. enter overwrites it before use.
     */
    private var myCowPose = 42
    /**
     * cowOffset returns this same instance every time, so writes through cowOffset change this
     * vector.
     */
    private val myCowOffset = Vector2(0f)

    init {
        setItemsEnabled(true)
        // Each factory reads its parameters from the array given to queueByClass. MilkAction takes
        // its animation index from element 0.
        cmdFactory.register(MilkAction::class) { createMilkAction(it) }
        cmdFactory.register(TurnToCowAction::class) { createTurnToCowAction(it) }
        cmdFactory.register(WaitCowAction::class) { createWaitCowAction(it) }
    }

    inner class MilkAction(c: Int) : Command() {
        private val myMilkIndex = c
        private val actionName = "action"

        override val description: String
            get() = actionName


        override fun start() {
            val track = playAnimation(0, myMilkAnimations[myMilkIndex], false)
            when (myMilkIndex) {
                0, 1 -> {
                    // Starting to milk clears the lowered bucket. The raised bucket appears when
                    // the start animation fires its on event.
                    setBucketLowered(false)
                    track?.setListener { state, track, entry,name -> onToggleOn(state, track, entry, name) }
                }

                2, 3 -> {
                    track?.setListener { state, track, entry,name -> onMilkEvent(state, track, entry, name) }
                }

                4, 5 -> {
                    track?.setListener { state, track, entry,name -> onToggleOff(state, track, entry, name) }
                }
            }
        }

        private fun onToggleOn(state: SpineAnimationState?, track: Int, entry: SpineTrackEntry?, name: String) {
            if (name == "on") {
                setBucketRaised(true)
            }
        }

        private fun onMilkEvent(state: SpineAnimationState?, track: Int, entry: SpineTrackEntry?, name:String) {
            // Only the milk event on track 5 starts a looping sound, choosing among milking_1 to
            // milking_3.
            if (track == 5 && name == "milk") {
                val sound = playSoundLoop("milking_" + (lazyStateMachine.nextInt(3) + 1) + ".ogg")
                addSound(sound)
            }
        }

        private fun onToggleOff(state: SpineAnimationState?, track: Int, entry: SpineTrackEntry?, name:String) {
            if (name == "off") {
                setBucketRaised(false)
            }
        }

        override fun update3(dt: Float) {
            if (myMilkIndex == 2 || myMilkIndex == 3) {
                // Only the loop phases add to the total that onInit compares against 10.
                myMilkAmount += dt
            }
            // milkStep is the block given to waitForTrack for track 0, so the bucket changes are
            // tied to the milk animation on that track.
            waitForTrack(0, dt) {
                milkStep()
            }
            // During the start phases the actor is pulled toward a point 60 units beside the cow,
            // on the negative side when the cow's direction is 2.
            if (myMilkIndex < 2) {
                val offset = if ((cowActor!!.direction == 2)) -60f else 60f
                val actor = worldActor!!
                // ease the actor towards its place beside the cow
                val target = cowActor!!.worldX + offset
                // This is exponential easing: the gap to the target is multiplied by exp(-dt) each
                // update. A gap of 100 with dt 0.5 becomes about 61, and the actor never
                // overshoots.
                actor.worldX = target + (actor.worldX - target) * Math.exp((-dt * 1f).toDouble()).toFloat()
            }
        }

        private fun milkStep() {
            if (myMilkIndex >= 4) {
                // After an end animation the actor faces the mapped direction, stops, puts the
                // bucket down and shows the bucket as full.
                setDirection(AlignMath.mapAlignment(direction2))
                stopWalking()
                setBucketLowered(true)
                bucketSkeleton.setAnimation(0, "full", false)
            } else if (myMilkIndex <= 1) {
                val trackEntry = bucketSkeleton.setAnimation(0, "filling", false)
                // Setting timeScale to duration / 10 stretches the filling animation to 10 time
                // units whatever its length. For example, a clip lasting 2 gets timeScale 0.2.
                trackEntry.timeScale = trackEntry.trackDuration / 10f
            }
        }
    }

    inner class TurnToCowAction : Command() {
        private val actionName = "turnToCow"

        override val description: String
            get() = actionName


        override fun start() {
            // If the cow's direction already equals direction2, no turn is needed and the actor
            // goes straight to thinking.
            if (cowActor!!.direction != direction2) {
                val dir = AlignMath.mapAlignment(direction2)
                setDirection(dir)
                runWalkTo(true, "walk/0") { startTurn() }
            } else {
                setStateByClass(ThinkingCommand::class)
            }
        }

        private fun startTurn() {
            stopWalking()
            // Posting to the main queue moves the state change out of the walk callback, so it
            // runs after that callback returns.
            landscape.mainQueue.post{finishTurn()}
        }

        private fun finishTurn() {
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class WaitCowAction() : Command() {
        private val actionName = "waitCow"

        override val description: String
            get() = actionName

        override fun start() {
        }

        /**
         * Polls on every update. It moves on only once the cow's skeleton is loaded and its script
         * is in StayAction, and waits for as long as that takes.
         */
        override fun update3(dt: Float) {
            val cow = cowController
            if (cowActor!!.spine.isLoaded && cow != null) {
                if (cow.currentStateClass == StayAction::class) {
                    setStateByClass(ThinkingCommand::class)
                }
            }
        }

    }

    private val cowActor:SpineLandscapeActor ? get() {
       return stage2.landscapeActor
   }

    private val cowController: CowScript? get() {
        // Expects the cow actor's script to be a CowSpawner. The inner script is cast with as?, so
        // any other type gives null.
        val spawner = cowActor!!.script as CowSpawner
        return spawner.script as? CowScript
    }

    private fun createMilkAction(it:Array<Any?>): Command {
        val index = it[0] as Int
        return MilkAction(index)
    }

    private fun createTurnToCowAction(it:Array<Any?>): Command {
        return TurnToCowAction()
    }

    private fun createWaitCowAction(it:Array<Any?>): Command {
        return WaitCowAction()
    }

    private val bucketSkeleton: SpineObject get() = bucketActor.spine

    private fun isBucketReady(): Boolean {
        // This is the same condition that WaitCowAction waits for.
        return cowActor!!.spine.isLoaded && this.cowController != null
    }

    private fun configureBucket(actor: SpineLandscapeActor) {
        // A default mix of 0.25 crossfades every bucket animation change.
        actor.spine.defaultMix = 0.25f
        actor.spine.setAnimation(0, "empty", false)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // bucketActor is a lateinit field assigned here, and bucketSkeleton and dispose both read
        // it.
        bucketActor = loadSkeleton("bucket", "empty", 1f) { configureBucket(it)}
        stage2.landscapeActor.loadAndRun { setupMilkScript(it) }
    }

    private fun setupMilkScript(actor: SpineLandscapeActor) {
        // An existing spawner on the cow actor is reused. Otherwise a new one is created and run
        // on it.
        var spawner = cowActor!!.script as CowSpawner?
        if (spawner == null) {
            spawner = CowSpawner(cowActor!!)
            cowActor!!.runScript(spawner)
        }
        // Cows are spawned when flag 2 is set or the cow is not ready. This is the same test enter
        // uses to choose node 25.
        if (this.hasFlag(2) || !this.isBucketReady()) {
            spawner.spawnCows(2)
        }
        eventQueue.dispatch(
            Event(
            "cow_init_milk",
            this, flags
        ))
    }

    val cowPose:Int get() = myCowPose
    /** The graph node where the cow stands to be milked. */
    val milkPosition: Int get() = myCowPose


    val cowOffset: Vector2
        get() {
            // The x offset per node is 50 for 42, 100 for 37, -100 for 18 and 0 for any other
            // node, such as 25. Only x is set here, and enter writes y.
            val x = when (myCowPose) {
                42 -> 50f
                37 -> 100f
                18 -> -100f
                else -> 0f
            }
            myCowOffset.coords[0] = x
            return myCowOffset
        }

    private fun setBucketLowered(lowered: Boolean) {
        myBucketLowered = lowered
        // Both branches detach first, so the bucket is never attached twice. Lowering then
        // animates it with an offset of -30.
        if (lowered) {
            detachItem("bucket")
            this.animateItem(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            detachItem("bucket")
        }
    }

    private fun setBucketRaised(v:Boolean) {
        myBucketRaised = v
        if (v) {
            detachItem("bucket")
            // Raising attaches the bucket to its slot again before animating it with an offset of
            // +30.
            setItemSlot("bucket", "bucket")
            animateItem(0, 3, "bucket", null, 0f, 1f, Vector2(0f,30f))
        } else {
            detachItem("bucket")
        }
    }

    override fun getSpeedScale(track: Int, name: String): Float {
        // Milk animations are scaled by 1 / baseSpeed, so with baseSpeed 2 their scale is 0.5.
        return if (name in myMilkAnimations) 1f / baseSpeed else super.getSpeedScale(track, name)
    }

    override fun resolveRotationAnim(walkAnim: String, left: Boolean) = when (walkAnim) {
        // The end animations, indices 4 and 5, get rotation/0 for left turns and nothing for right
        // turns.
        myMilkAnimations.get(4),myMilkAnimations.get(5) -> if (left) "rotation/0" else null
        else -> super.resolveRotationAnim(walkAnim, left)
    }

    fun onRainEvent(event:Event) {
        if (event.type == "rain") {
            myRainReceived = true
        }
    }

    fun setMilkMode(mode:String?) {
        myMilkMode = mode
    }

    override fun getBlendDuration(cur:String, next:String):Float {
        // Both start animations begin with no blend from whatever played before.
        return if (next in listOf(myMilkAnimations[0], myMilkAnimations[1])) 0F else super.getBlendDuration(cur, next)
    }

    override fun dispose() {
        // Clears the bucket item, releases the bucket skeleton from onBeforeStart and removes the
        // rain listener added in enter.
        super.dispose()
        setBucketLowered(false)
        this.bucketActor.dispose()
        eventQueue.removeListener(this)
    }

    override fun enter() {
        queueByClass(SkinDefaultAction::class)

        // Flag 1 places the actor beside the cow at once. It uses node 42, or 18 in instant_milk
        // mode, at the node's x offset minus 60.
        if (this.hasFlag(1)) {
            myCowPose = 42
            if (myMilkMode == "instant_milk") {
                myCowPose = 18
            }
            cowOffset!!.coords[1] = 0.0f
            val npose = navGraph.node(myCowPose)
            val poia = npose.position
            // For example, node 18 in instant_milk mode gives x = node x - 100 - 60.
            worldActor.worldX = poia.coords[0] +cowOffset!!.coords[0] +-60.0f
            worldActor.worldZ = poia.coords[1] +cowOffset!!.coords[1]
        }else {
            if (this.hasFlag(2) || !this.isBucketReady()) {
                myCowPose = 25
                cowOffset!!.coords[1] = 10.0f
            }else {
            // This is the x midpoint of nodes 15 and 11. A cow left of it sends the actor to node
            // 37, otherwise to 42.
            val x = (navGraph.node(15).position.coords.get(0) + navGraph.node(11).position.coords.get(0)) / 2.0f
                myCowPose = if (cowActor!!.worldX < x) 37 else 42
                cowOffset!!.coords[1] = 0.0f
            }
            queueByClass(WaitDoorAction::class)
            // The home-out variant is 1 for node 37 and 0 for any other node.
            queueByClass(
                HomeOutAction::class,
                if (myCowPose == 37) 1 else 0
            )
            // The route's x offset comes from the chosen node. The y passed is 0 even when node 25
            // set cowOffset's y to 10.
            queueByClass(SetOffsetCommand::class, cowOffset!!.coords[0], 0.0f)
            queueByClass(RouteToNodeOffsetAction::class, myCowPose, true)
            queueByClass(StopMoveCommand::class)
        }
        // Instant milk skips the start and begins with loop 3 holding a raised bucket. Otherwise
        // the chosen start runs from a lowered bucket.
        if (myMilkMode == "instant_milk") {
            queueByClass(WaitCowAction::class)
            queueByClass(TurnToCowAction::class)
            queueByClass(MilkAction::class, 3)
            setBucketLowered(false)
            setBucketRaised(true)
        }else {
            queueByClass(WaitCowAction::class)
            queueByClass(TurnToCowAction::class)
            queueByClass(MilkAction::class, myMilkStartIndex)
            setBucketLowered(true)
        }

        super.enter()
        // The rain listener is registered here, and dispose removes it.
        eventQueue.addListener("rain", this)


    }

    override fun onInit() {
        // Milking continues while no rain has arrived and the total is at most 10.
        if (!this.myRainReceived && !(myMilkAmount > 10.0f)) {
            if (myMilkMode == "instant_milk") {
                queueByClass(MilkAction::class, 3)
            }else {
                queueByClass(MilkAction::class, myMilkStartIndex + 2)
            }
        }else {
            // On finishing, it signals other listeners, plays the matching end, routes to node 2,
            // waits for the door, goes home and ends.
            eventQueue.dispatch(Event("cow_finish_milk", this))
            queueByClass(MilkAction::class, myMilkStartIndex + 4)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HomeInAction::class)
            queueByClass(EndAction::class)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)

        val actor = worldActor!!
        // cowX holds the cow's worldZ. movex, one unit less, is the z the actor eases back to.
        val cowX = cowActor!!.worldZ
        val movex = cowX -1f
        if (actor.worldZ > movex) {
            // dt is divided by 1000 and capped at 0.05, so a long frame cannot snap the actor.
            val dx:Float = min(dt / 1000.0f, 0.05f)
            // The excess z shrinks to exp(-10 * dx) of itself: about 0.85 with dt 16, and about
            // 0.61 at the cap.
            velocity!!.components.set(2, 0.0f)
            // ease the actor back to just in front of the cow
            actor.worldZ = movex + (actor.worldZ - movex) * Math.exp(
                (-dx * 10.0f).toDouble()
            ).toFloat()
        }
    }

    override fun onEvent(event: Any?) {
        // Every event is cast to Event, so only Event objects may reach this listener.
        onRainEvent(event as Event)
    }

    companion object
}
