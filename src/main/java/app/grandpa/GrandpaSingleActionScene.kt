/*
 * Plays one scripted grandpa action chosen by actionIndex, starting with the actor hidden at nav
 * node 2. onStarted queues the skin reset states and then one of two plans: a single door action,
 * or a walk out along a nav path, feeding chickens twice, walking back along the same path
 * reversed and going home. It ends with EndAction. The door actions share SceneAction, which
 * places the actor just off node 2, plays its body and door animations, and hides him again once
 * track 0 finishes. FeedChickenAction shares the feedPending flag with the scene so that each run
 * feeds the flock once.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.ThinkingCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import app.actor.SeasonalLandscape
import actor2.SpineLandscapeActor
import math.BoneTransform
import ka.ColorTransform
import app.math.Interpolation
import app.math.Vector2
import color.ColorUtil
import util.MathUtil

/**
 * actionIndex indexes the six-entry command table in onStarted, so it must be 0 to 5 or that
 * lookup throws.
 */
class GrandpaSingleActionScene(controller: VillageActorController, actor: SpineLandscapeActor, private val actionIndex: Int, winterMode: Int = 0): UmbrellaActor("grandpa_single_action", controller, actor, winterMode) {
    /**
     * Set again by every FeedChickenAction.start and cleared after the first feed, so each feeding
     * pass calls feed at most once.
     */
    private var feedPending = true

    /**
     * Entries are referenced by position elsewhere in this class, so reordering them changes which
     * animation each action plays.
     */
    private val animNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle",
    )

    init {
        cmdFactory.register(FistAction::class) { args -> FistAction() }
        cmdFactory.register(FeedChickenAction::class) { args -> FeedChickenAction() }
        cmdFactory.register(GunAction::class) { args -> GunAction() }
        cmdFactory.register(PeepOutAction::class) { args -> PeepOutAction() }
        cmdFactory.register(PeepOutCandleAction::class) { args -> PeepOutCandleAction() }
    }

    /**
     * Every animation in animNames resolves to the fixed "rotation/0" instead of the inherited
     * lookup.
     */
    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? = when (walkAnim) {
        in animNames -> "rotation/0"
        else -> super.resolveRotationAnim(walkAnim, z)
    }

    /**
     * The fist, gun and both peep-out animations cut in with no blend, while feed_chicken keeps
     * the inherited blend duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        return when (next) {
            animNames[0], animNames[3], animNames[4], animNames[5] -> 0f
            else -> super.getBlendDuration(cur, next)
        }
    }

    override fun onInit() {
        // No lazy actions for single-action scenes.
    }

    override fun onStarted() {
        // The actor waits hidden at the entrance node, 2 units along z, until an action shows him.
        val entrance = navGraph.getNode(2).position
        displayObject.worldX = entrance.data[0]
        displayObject.worldZ = entrance.data[1] + 2f
        displayObject.visible = false

        val walkSpots = listOf(9, 0, 1, 3)
        // Indices 1 and 2 both map to FeedChickenAction.
        val cmdClass = arrayOf(
            FistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )[actionIndex]

        // Reset grandpa to default skin/appearance for single-action scenes.
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // Door actions play in place at the entrance, so nothing is queued to walk there.
        if (cmdClass in listOf(FistAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class)) {
            queueByClass(cmdClass)
        } else {
            val randomSpot = walkSpots.random()
            val walkSpot = if (cmdClass == FeedChickenAction::class) 20 else randomSpot
            // Outward moves skip path[0], the start, and return moves skip the last node, the
            // feeding spot. With a path of [2, 5, 20] he moves to 5 and 20, feeds, then moves to 5
            // and 2.
            val path = navGraph.findPath(this.getWorldPos2D(), walkSpot)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            for (i in 1 until (path.size)) {
                queueByClass(MoveCommand::class, path[i], MoveCommand.MoveType.MOVE)
            }
            queueByClass(cmdClass)
            // Queued a second time so the feed plays twice; start resets feedPending, so the flock
            // gets feed(25) on each pass.
            if (cmdClass == FeedChickenAction::class) {
                queueByClass(cmdClass)
            }
            for (i in (path.size - 2) downTo 0) {
                queueByClass(MoveCommand::class, path[i], MoveCommand.MoveType.MOVE)
            }
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
        }

        // EndAction closes the queue in both branches, and super.onStarted runs only after
        // everything is queued.
        queueByClass(EndAction::class)
        super.onStarted()
    }

    /**
     * anim is the body animation on track 0 and doorName is the animation the door controller
     * plays alongside it.
     */
    abstract inner class SceneAction(private val anim: String, private val doorName: String): Command() {

        override fun update3(dt: Float) {
            val trackEntry = tracks[0]
            // A missing or finished track hides the actor back on the entrance node, at y 0 and
            // without the z offset, and hands control to ThinkingCommand.
            if (trackEntry == null || trackEntry.isComplete) {
                val entrance = navGraph.getNode(2).position
                displayObject.worldX = entrance.data[0]
                displayObject.worldY = 0f
                displayObject.worldZ = entrance.data[1]
                displayObject.visible = false
                setStateByClass(ThinkingCommand::class)
            }
        }

        override fun start() {
            val entrance = navGraph.getNode(2).position
            // Starts 100 units left of the entrance and 25 below it, facing direction 2, with
            // pseudoZ just above the floor so that he draws over it.
            displayObject.worldX = entrance.data[0] - 100f
            displayObject.worldY = -25f
            displayObject.worldZ = entrance.data[1] + 2f
            direction = 2
            syncDirection()
            displayObject.visible = true
            displayObject.pseudoZ = SeasonalLandscape.FLOOR_Y + 1f

            trackAnims[0] = ""
            playAnimation(0, anim, false)
            // The door plays doorName first, then "idle" with its flag set.
            stage2.doorController.playAnimation(doorName, baseSpeed)
            stage2.doorController.playAnimation("idle", baseSpeed, true)
            // Zero the horizontal (x/z) velocity components
            val horizontal = Vector2(0f)
            // Only indices 0 and 2 are overwritten, so the vertical velocity component is kept.
            velocity.data[0] = horizontal.data[0]
            velocity.data[2] = horizontal.data[1]
        }
    }

    inner class FeedChickenAction: Command() {
        override val description: String
            get() = name

        private val name = "feedChicken"

        override fun update3(dt: Float) {
            val trackEntry = tracks[0]
            // Feeds once the animation is past 15% of its length, e.g. after 0.6 s of a 4 s track;
            // feedPending stops repeats on later frames.
            if (feedPending && trackEntry != null && trackEntry.trackTime / trackEntry.trackDuration > 0.15f) {
                stage2.chickenFlock.feed(25)
                feedPending = false
            }
            updateTrack(0, dt)
        }

        override fun start() {
            feedPending = true
            playAnimation(0, animNames[1], false)
        }
    }

    inner class FistAction: SceneAction(animNames[0], "shake one's fist") {
        override val description: String
            get() = name

        private val name = "fist"
    }

    inner class GunAction: SceneAction(animNames[3], "go out with a gun") {
        override val description: String
            get() = name

        private val name = "gun"
    }

    inner class PeepOutAction: SceneAction(animNames[4], "peep_out") {
        override val description: String
            get() = name

        private val name = "peepOut"
    }

    inner class PeepOutCandleAction: SceneAction(animNames[5], "peep_out_candle") {
        override val description: String
            get() = name

        private val name = "peepOutCandle"

        /**
         * Unlike the base class, a null track skips repositioning and a finished track also clears
         * the colour transform set below.
         */
        override fun update3(dt: Float) {
            val trackEntry = tracks[0]
            if (trackEntry == null) {
                setStateByClass(ThinkingCommand::class)
                return
            }

            if (trackEntry.isComplete) {
                val entrance = navGraph.getNode(2).position
                displayObject.worldX = entrance.data[0]
                displayObject.worldY = 0f
                displayObject.worldZ = entrance.data[1]
                displayObject.visible = false
                resetColorTransform()
                setStateByClass(ThinkingCommand::class)
            } else {
                // The two smoothStep factors fade the glow in near the start and out near the end
                // of the track, and oscillate on elapsedTime adds a flicker.
                val t = trackEntry.trackTime / trackEntry.trackDuration
                val interpolation = Interpolation
                val eff = interpolation.smoothStep(t, 0f, 0.11818182f) * interpolation.smoothStep(t, 1f, 0.8954545f) * MathUtil.oscillate(elapsedTime, 30f, 0.25f)
                val cx = ColorTransform(1f, 0.6f, 0.1f, eff)
                // This lit factor is the mix weight between the candle-tinted colour and swc, the
                // copy taken before applyLight changed colorTransform.
                val orig = MathUtil.toFactor(landscape.context.isLit())
                val colorTransform = spineObject.requestColorTransform()
                val swc = ColorUtil.copy(colorTransform)
                landscape.context.applyLight(colorTransform, displayObject.distanceMeters, "light")
                val util = ColorUtil
                // The body gets an orange tint scaled by half the flicker strength.
                this@GrandpaSingleActionScene.spineObject.colorTransform = util.mix(util.tint(colorTransform, ColorTransform(BoneTransform(cx.data[0], cx.data[1], cx.data[2]) * cx.data[3] * 0.5f, 1f)), swc, orig)
                spineObject.applyColorTransform()

                // Candle and flame slots are brightened by 1.75 with the flicker strength as
                // alpha.
                this@GrandpaSingleActionScene.spineObject.setSlotColorTransform("candle", ColorUtil.tint(colorTransform, ColorTransform(BoneTransform(1.75f), cx.data[3])), true)
                this@GrandpaSingleActionScene.spineObject.setSlotColorTransform("flame", ColorUtil.tint(colorTransform, ColorTransform(BoneTransform(1.75f), cx.data[3])), true)

                // The glare slot gets the orange colour scaled by 1.75 at 60% of the flicker
                // alpha.
                val t3 = ColorTransform(BoneTransform(cx.data[0], cx.data[1], cx.data[2]) * 1.75f, cx.data[3] * 0.6f)
                this@GrandpaSingleActionScene.spineObject.setSlotColorTransform("fx_0003_glare_2", ColorUtil.tint(colorTransform, t3), true)
            }
        }
    }

    companion object
}
