/*
 * Scripts a grandpa character's winter fishing outing on top of UmbrellaActor's command queue.
 * onStarted queues the walk out, the route to node 40 and the first three fishing steps. onInit
 * queues either a run of idle loops ending in a catch, or, once age passes 180, the finish and the
 * walk home. Each FishingAction plays one entry of animations on track 0 and changes Spine
 * attachments, and a gold fish catch also drives lighting in update3. The bucket prop is loaded
 * hidden, detached when fishing starts and reattached after the finish animation.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.RouteToNodeAction
import action.WaitDoorAction
import ka.ColorTransform
import ka.Interpolation
import app.math.Vector2
import color.ColorUtil
import o9.MathUtil
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor

class GrandpaFishingScene: UmbrellaActor {

    companion object {
        /**
         * Picked at random for the "garbage" slot by the fail action (index 6).
         */
        val baits = listOf("banka", "boot", "cola")
        /**
         * Picked at random for the "fish" slot on success; update3 treats the last entry as the
         * glowing gold fish, so it must stay last.
         */
        val fish = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * FishingAction's index selects from this array, so the order matters: 0 start, 1 drill_hole,
     * 2 start_2, 3 finish, 4 idle, 5 success, 6 fail.
     */
    private val animations = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )
    private var speedScale = 1 / baseSpeed
    /**
     * Fish name set by the latest success action; update3 compares it with the last fish to decide
     * whether to run the glow.
     */
    private var bait = ""

    constructor(controller: VillageActorController, actor: SpineLandscapeActor, flags: Int): super("grandpa_winter_fishing", controller, actor, flags) {
        // Lets queueByClass(FishingAction::class, n) build an action from its first argument,
        // which must be an Int index into animations.
        cmdFactory.register(FishingAction::class) { it -> FishingAction(it[0] as Int) }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (name in animations) this.speedScale else super.getSpeedScale(trackIndex, name)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()

        // The bucket is added to stage2's view only if that stage was not disposed while loading;
        // attachItem and detachItem refer to it as "bucket".
        val bucket = SpineLandscapeActor(landscape.view)
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.assetId = "grandpa"
        bucket.assetFolder = "grandpa"
        bucket.assetFiles = arrayOf("bucket.skel")
        bucket.animationName = "animation"
        bucket.scale = 1f

        bucket.loadAndRun { _ ->
            if (!stage2.isDisposed) {
                stage2.view.addChild(bucket)
            }
        }
    }

    override fun applyCommand(v: Command) {
        // Empty names clear the catch and glare attachments before every command, so a fish or
        // garbage shown by one action does not carry into the next.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.applyCommand(v)
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Start, success and fail cut in with no blend.
        if (next in listOf(animations[0], animations[5], animations[6])) return 0f
        return super.getBlendDuration(cur, next)
    }

    override fun onStarted() {
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // With flag 1 the actor is placed straight at node 18 instead of coming out of the door.
        if (hasFlag(1)) {
            val position = navGraph.node(18).position
            transform.worldX = position.toArray()[0]
            transform.worldZ = position.toArray()[1]
        }
        else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
        }

        queueByClass(RouteToNodeAction::class, 40)
        queueByClass(HandHeadActor.TurnAction::class, 0)

        queueByClass(FishingAction::class, 0)
        queueByClass(FishingAction::class, 1)
        queueByClass(FishingAction::class, 2)

        // Holds the bucket until FishingAction 0 starts and detaches it.
        attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))

        super.onStarted()
    }

    override fun onInit() {
        // Past 180 of age the session ends: finish, which reattaches the bucket, then route to
        // node 2 and go indoors.
        if (age > 180f) {
            queueByClass(FishingAction::class, 3)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
        }
        else {
            val count = lazyStateMachine.nextInt(1, 3)
            // The range 0..count is inclusive, so count + 1 idle actions are queued, e.g. count 2
            // queues three.
            for (i in 0..count)
                queueByClass(FishingAction::class, 4)

            // A draw of 0 ends the round with a fail showing garbage; any other draw ends it with
            // a catch.
            if (lazyStateMachine.nextInt(3) == 0)
                queueByClass(FishingAction::class, 6)
            else
                queueByClass(FishingAction::class, 5)
        }
    }

    inner class FishingAction(index: Int): Command() {
        private val index: Int = index
        private val label = "action($index)"

        override val description: String get() {
            return label
        }

        override fun start() {
            playTrack(0, animations[index], false)

            when (index)
            {
                0 -> detachItem("bucket")
                5 -> {
                    bait = fish.random()
                    spineObject.setAttachment("fish", bait)
                    if (bait == fish.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> spineObject.setAttachment("garbage", baits.random())
            }
        }

        override fun update3(time: Float) {
            // The gold fish glows: tint the fish and its glare, then light up the ground
            if (index == 5 && bait == fish.last()) {
                // Timings in seconds: the fish and glare tint is set only before 185/30 ≈ 6.17 s
                // of track 0, and the ground light uses 64/30 ≈ 2.13 s and 213/30 = 7.1 s as its
                // fade range.
                val trackTime = 185 / 30f
                val track = checkNotNull(tracks[0])
                val a = MathUtil.mapRange(age, 60f, 0.5f)

                val lightColor = ColorUtil.copyTransform(spineObject.requestColorTransform())
                landscape.context.applyLight(lightColor, transform.getDistanceMeters(), "light")
                val fishColor = ColorUtil.combine(lightColor, ColorTransform(1f, 1f, 1f, a))

                val trackTime2 = track.getTrackTime()
                if (trackTime2 < trackTime) {
                    // The glare takes the fish tint combined with a further 0.75 alpha.
                    val glareColor = ColorUtil.combine(fishColor, ColorTransform(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishColor, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glareColor, true)
                }

                val fadeIn = Interpolation.interpolate(64 / 30f, 213 / 30f, trackTime2)
                val groundColor = spineObject.requestColorTransform()
                // Adds a warm colour to the lit ground transform, each RGB channel scaled by this
                // alpha; with a * fadeIn at 1 the alpha is 0.5, so red rises by 0.5, green by 0.45
                // and blue by 0.15.
                var c = ColorTransform(1f, 0.9f, 0.3f, a * fadeIn * 0.5f)
                landscape.context.applyLight(groundColor, transform.getDistanceMeters(), "ground")
                groundColor[0] += c.toArray()[0] * c.toArray()[3]
                groundColor[1] += c.toArray()[1] * c.toArray()[3]
                groundColor[2] += c.toArray()[2] * c.toArray()[3]
                spineObject.applyColorTransform()
            }

            // The finish action (index 3) reattaches the bucket inside this block, with the same
            // parameters as in onStarted.
            waitForTrack(0, time) {
                if (index == 3) {
                    attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }
}
