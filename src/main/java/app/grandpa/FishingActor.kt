package app.grandpa

import action.Command
import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import g8.SeededRandom
import geometry.DebugFlags
import ka.Interpolation
import o9.Easing
import color.ColorUtil

/**
 * Runs the grandpa fishing routine as a queue of commands. registerStates builds the opening
 * sequence, and onInit picks the next fishing command each time it runs. The inner command classes
 * play the Spine animations and drive the fish, junk and glare slots through the shared alpha
 * fields below.
 */
class FishingActor(controller: GameController, actor: SpineLandscapeActor, mode: Int) : UmbrellaActor("grandpa_fishing", controller, actor, mode) {
    /**
     * Set by SkeletonSetupAction. Once it is true, every later applyCommand hides the fish,
     * garbage and glare slots before the new command starts.
     */
    private var myFirstEnter = false
    /**
     * Compared with "goldenFish" in registerStates and in FishingSuccessAction.start; any other
     * value, including null, gives plain fishing.
     */
    var myJobType: String? = null

    /** The job: "goldenFish" for the seasonal golden-fish catch, null for plain fishing. */
    fun setTargetType(value: String?) {
        myJobType = value
    }

    /**
     * Limits the golden job to a single gold fish per actor instance. After the first golden
     * catch, later successes draw an ordinary random fish.
     */
    private var myHaveCaughtGoldFish = false
    /**
     * Seeded with 1, so the idle/sleep/success choices in onInit follow the same order for every
     * instance. The one-in-three fail roll uses sharedRandom instead.
     */
    private val myRandom = SeededRandom(1)
    /**
     * Chosen in FishingSuccessAction.start; update3 switches to the gold-fish lighting path only
     * when it equals "gold_fish".
     */
    private var myFishAttachment = ""
    private var myFishAlpha = 1f
    private var myGarbageAlpha = 1f


    /**
     * Stores the alpha and writes it as the fourth entry of the "fish" slot's transform, with the
     * other entries fixed at 1 or 0.
     */
    private fun applyFishAlpha(v: Float) {
        this.myFishAlpha = v
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, v, 0f, 0f, 0f, 0f))
    }

    private fun applyGarbageAlpha(v: Float) {
        this.myGarbageAlpha = v

        // Both garbage slots get the same value so they fade together.
        for (string in GARBAGE_SLOTS) {
            spineObject.setSlotColorTransform(string, floatArrayOf(1f, 1f, 1f, v, 0f, 0f, 0f, 0f))
        }
    }

    /**
     * The reset runs before delegating, so each new command starts without leftover fish, junk or
     * glare from the previous one.
     */
    override fun applyCommand(v: Command) {
        if (myFirstEnter) {
            applyFishAlpha(0f)
            applyGarbageAlpha(0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }
        super.applyCommand(v)
    }

    /**
     * Blending takes 0.9 s into fishing_start and from fishing_finish into walk_normal, and 0 s
     * into fishing_fail. Every other pair uses the base class duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        } else if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        } else if (next == "fishing_fail") {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Order matters: the skeleton is swapped first and the skin set, then the actor gets to node
     * 18 and only then is the first fishing command queued.
     */
    override fun registerStates() {
        addCommand(SkeletonSetupAction::class)
        addCommand(SkinDefaultState::class)
        // A normal arrival waits at the door, leaves home and walks to node 3, then to node 18.
        // When flag 1 is set or the job is golden, the actor is placed at node 18 directly.
        if (!hasFlag(1) && this.myJobType != "goldenFish") {
            val gate1 = 3
            val gate2 = 18
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeOutAction::class, 0)
            addCommand(MoveCommand::class, gate1, MoveCommand.MoveType.MOVE)
            addCommand(MoveCommand::class, gate2, MoveCommand.MoveType.MOVE)
        } else {
            val gate = myNavGraph.findNode(18).position()
            // Index 0 of the node position is used as world X and index 1 as world Z.
            landscapeActor.setWorldX(gate.values()[0])
            landscapeActor.setWorldZ(gate.values()[1])
        }
        // The golden job skips fishing_start and goes straight to the catch.
        if (this.myJobType == "goldenFish") {
            addCommand(FishingSuccessAction::class)
        } else {
            addCommand(StartFishingState::class)
        }
        super.registerStates()
    }

    /**
     * Chooses the next command. Once the lifetime passes 180 s (say at 200 s), it queues the stop
     * animation, a walk to node 2, the door wait, the way home and the end, then returns. Below
     * that, a 1-in-3 roll queues a fail; otherwise myRandom picks idle, sleep or success.
     */
    override fun onInit() {
        val timeSec = lifeTimeSec
        if (timeSec > 180f) {
            addCommand(StopFishingState::class)
            addCommand(MoveCommand::class, 2, MoveCommand.MoveType.MOVE)
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeInAction::class)
            addCommand(EndAction::class)
            return
        }
        if (sharedRandom.nextInt(3) == 0) {
            addCommand(FishingFailState::class)
            return
        }
        val type = myRandom.nextInt(3)
        when (type) {
            0 -> addCommand(FishingIdleState::class)
            1 -> addCommand(FishingSleepState::class)
            2 -> addCommand(FishingSuccessAction::class)
            3 -> addCommand(FishingFailState::class)
        }
    }


    /**
     * The factories let addCommand build these inner commands from their class. Direction 2 is set
     * here; StartFishingState and StopFishingState switch between 1 and 2.
     */
    init {
        setDirection(2)
        actor.flipMode = 2
        setTurnLimit(1f)
        cmdFactory.register(SkeletonSetupAction::class) { _ ->
            SkeletonSetupAction()
        }
        cmdFactory.register(StartFishingState::class) { _ ->
            StartFishingState()
        }
        cmdFactory.register(StopFishingState::class) { _ ->
            StopFishingState()
        }
        cmdFactory.register(FishingIdleState::class) { _ ->
            FishingIdleState()
        }
        cmdFactory.register(FishingSleepState::class) { _ ->
            FishingSleepState()
        }
        cmdFactory.register(FishingFailState::class) { _ ->
            FishingFailState()
        }
        cmdFactory.register(FishingSuccessAction::class) { _ ->
            FishingSuccessAction()
        }
    }

    inner class StartFishingState : PlayAnimationCommand("fishing_start") {
        override val description: String
            get() = "startFishing"

        override fun start() {
            // The direction is set before super.start so the start animation begins already facing
            // direction 1.
            this@FishingActor.setDirection(1)
            super.start()
        }
    }

    inner class StopFishingState : PlayAnimationCommand("fishing_finish") {
        override val description: String
            get() = "stopFishing"

        /**
         * The callback that turns the actor back to direction 1 is passed to waitForTrackThen on
         * track 0.
         */
        override fun update3(dt: Float) {
            waitForTrackThen(0, dt) {
                this@FishingActor.setDirection(1)
            }
        }

        override fun start() {
            this@FishingActor.setDirection(2)
            super.start()
        }
    }

    inner class FishingIdleState : PlayAnimationCommand("fishing_idle") {
        override val description: String
            get() = "fishing_idle"
    }

    /**
     * Plays the three sleep animations in the listed order.
     */
    inner class FishingSleepState : PlayAnimationCommand(listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"), false, false) {
        override val description: String
            get() = "fishing_idle_sleep"
    }

    inner class FishingFailState : PlayAnimationCommand("fishing_fail") {
        override val description: String
            get() = "fishingFail"

        override fun start() {
            super.start()

            // One junk item is drawn and put on both garbage slots, so they always show the same
            // item.
            val junkAttachment = JUNK_ITEMS.random()
            for (string in GARBAGE_SLOTS) {
                spineObject.setAttachment(string, junkAttachment)
            }
            applyGarbageAlpha(1f)
            applyGarbageAlpha(-1f)
        }
    }

    inner class FishingSuccessAction : Command() {
        override val description: String
            get() = "fishingSuccess"

        override fun update3(dt: Float) {
            if (myFishAttachment == "gold_fish") {
                // 293/30 ≈ 9.77 s of track time splits the catch. Before it, the fish is shown in
                // hand with the glare at 0.75 of its alpha. After it, the fish shows in the bucket
                // and the bucket glare scales with easeIn.
                val dur = 293f / 30f

                val track = checkNotNull(tracks[0])
                // easeOut scales the alpha of the fish and both glares, and also weights the warm
                // glow below.
                val easeOut = Easing.pulse(lifeTimeSec, 60f, 0.5f)
                val transform = ColorUtil.copy(spineObject.requestColorTransform())
                landscape.context.applyLighting(transform, landscapeActor.getDistanceMeters(), "light")
                val dst = ColorUtil.multiply(transform, ka.ColorTransform(1f, 1f, 1f, easeOut))
                val elapsed = track.trackTime
                if (elapsed < dur) {
                    val glareDst = ColorUtil.multiply(dst, ka.ColorTransform(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", dst, true)
                    spineObject.setSlotColorTransform("glare", glareDst, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorUtil.alphaTransform(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorUtil.alphaTransform(-1f))
                } else {
                    val easeIn = Interpolation.normalize(elapsed, dur, track.trackDuration)
                    val glareDst = ColorUtil.multiply(dst, ka.ColorTransform(1f, 1f, 1f, easeIn * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", dst, true)
                    spineObject.setSlotColorTransform("glare", ColorUtil.alphaTransform(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", glareDst, true)
                    applyFishAlpha(-1f)
                }

                // The glow ramps by smoothStep between 192/30 = 6.4 s and 449/30 ≈ 14.97 s of
                // track time. It is skipped entirely when reducedEffects is set.
                val end = 449f / 30f
                if (!DebugFlags.reducedEffects) {
                    val start = 192f / 30f
                    val glow = Interpolation.smoothStep(start, end, elapsed)
                    val arr = spineObject.requestColorTransform()
                    val add = ka.ColorTransform(1f, 0.9f, 0.3f, easeOut * glow * 0.5f)
                    landscape.context.applyLighting(arr, landscapeActor.getDistanceMeters(), "ground")
                    // Adds the warm tint (1, 0.9, 0.3) weighted by its alpha to the first three
                    // entries of the object's transform. For example, easeOut 1 and glow 1 give
                    // alpha 0.5, adding 0.5, 0.45 and 0.15. applyColorTransform then applies the
                    // change.
                    arr[0] += add.toArray()[0] * add.toArray()[3]
                    arr[1] += add.toArray()[1] * add.toArray()[3]
                    arr[2] += add.toArray()[2] * add.toArray()[3]
                    spineObject.applyColorTransform()
                }
            } else {
                // Ordinary fish show no glare in either place.
                spineObject.setSlotColorTransform("glare", ColorUtil.alphaTransform(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorUtil.alphaTransform(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorUtil.alphaTransform(-1f))
            }
            // Runs on every frame in both branches, so the command's end follows track 0.
            waitForTrack(0, dt)
        }

        override fun start() {
            // The returned entry is kept so the golden catch can move its start time.
            val entry = playTrack(0, "fishing_success", false, false)
            // The random draw can land on gold_fish even outside the golden job. That catch then
            // gets the glare and the gold lighting path, but no time skip.
            myFishAttachment = FISH_TYPES.random()
            if (this@FishingActor.myJobType == "goldenFish") {
                if (!myHaveCaughtGoldFish) {
                    myFishAttachment = "gold_fish"
                    myHaveCaughtGoldFish = true
                    // The first golden catch starts 110/30 ≈ 3.67 s into the animation.
                    // checkNotNull throws if playTrack returned no entry.
                    checkNotNull(entry).trackTime = 110f / 30f
                }
            }
            spineObject.setAttachment("fish", myFishAttachment)

            if (myFishAttachment == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }

            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }
    }

    inner class SkeletonSetupAction : Command() {

        override val description: String
            get() = "skel_fisherman"

        override fun start() {
            // Clears track 0's animation name before the skeleton is replaced.
            trackAnims[0] = ""
            spineObject.setSkeleton("fisherman.skel")
            updateTurnFlags()

            // Arms the per-command reset in applyCommand. The action then finishes at once, since
            // it only does setup.
            myFirstEnter = true
            finish()
        }
    }

    companion object {
        /**
         * Slot and attachment names used by the commands above; the getters below expose the same
         * lists.
         */
        private val GARBAGE_SLOTS = listOf("garbage", "garbage2")
        private val JUNK_ITEMS = listOf("banka", "boot", "cola")
        private val FISH_TYPES = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        fun getFish(): List<String> = FISH_TYPES
        fun getJunk(): List<String> = JUNK_ITEMS
        fun getGarbage(): List<String> = GARBAGE_SLOTS
    }
}
