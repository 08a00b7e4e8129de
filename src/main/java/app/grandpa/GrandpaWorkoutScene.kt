/*
 * Scripts a grandpa actor's outdoor exercise scene. onStarted picks a navigation node and offset,
 * queues skin and leave-home actions, then queues one exercise sequence chosen by workoutType, or
 * the lotos sequence for the "autumn" variant, before walking back to node 2 and going home. Most
 * steps are PlayAnimationCommand actions naming entries of the anims table, so the whole script is
 * built up front. Three inner Command classes cover the moving parts. The moonwalk pair shares
 * startPos and the trackMoonwalk track to slide world X by 70 units and back, and WheelAction
 * chains wheel animations whose ground speed getCurrentSpeed reports.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.math.Vector2
import mood.Mood
import platform.currentTime
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.HandHeadActor as CharacterActions
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GrandpaWorkoutScene(
    controller: VillageActorController,
    actor: SpineLandscapeActor,
    private val workoutType: Int,
    private val mood: Mood,
    layer: Int = 0,
) : UmbrellaActor("grandpa_workout", controller, actor, layer) {

    /**
     * Set only by MoonwalkRightAction.start and read by both moonwalk actions; the left move
     * relies on the right move having run first, as the fitness routine queues them, or it slides
     * from the construction-time zero vector.
     */
    private var startPos = Vector2()
    /**
     * Reciprocal of baseSpeed, returned by getSpeedScale for the listed fitness animations; with a
     * baseSpeed of 2 they play at half rate.
     */
    private val timeScale3: Float = 1f / baseSpeed
    /**
     * Assigned in either moonwalk action's start before its update3 reads it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Only compared with "autumn" in onStarted; null or any other value gives the normal random
     * placement and workoutType sequence.
     */
    var variant3: String? = null

    /** "autumn" plays the lotos sequence among the autumn leaves only. */
    fun setVariant(value: String) {
        variant3 = value
    }

    /**
     * Indexed by position everywhere below (for example, 14 is the moonwalk and 17 is the closing
     * breath), so reordering entries silently changes what each step plays; resolveRotationAnim
     * also checks membership here.
     */
    private val anims = arrayOf(
        "fitness/wheel/wheel_idle", "fitness/wheel/wheel_start", "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish", "mini_scene/sweat", "fitness/headstand", "fitness/workout_1",
        "fitness/workout_2", "fitness/workout_3", "fitness/workout_4", "fitness/press_finish",
        "fitness/workout_plank_finish", "fitness/slopes", "fitness/sit_up1", "fitness/moon_walk",
        "fitness/press_start", "fitness/workout_plank_start", "fitness/breath_after_workout",
        "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish",
        "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation",
    )

    init {
        // The factory lambda casts the first argument to Int, so a WheelAction queued with a
        // non-Int argument throws ClassCastException.
        getActionFactory().register(WheelAction::class) { WheelAction(it[0] as Int) }
        getActionFactory().register(MoonwalkLeftAction::class) { MoonwalkLeftAction() }
        getActionFactory().register(MoonwalkRightAction::class) { MoonwalkRightAction() }
    }

    override fun onInit() {}

    /**
     * Names must match exactly, including "fitness/press_anmation" as queued by
     * playFitnessRoutine; unmatched names fall back to the superclass scale.
     */
    override fun getSpeedScale(i: Int, name: String): Float = when (name) {
        "fitness/moon_walk",
        "fitness/workout_plank_start", "fitness/workout_plank_finish",
        "fitness/press_finish", "fitness/headstand", "fitness/wheel",
        "fitness/workout_1", "fitness/workout_2", "fitness/workout_3", "fitness/workout_4",
        "fitness/press_start", "fitness/press_anmation", "fitness/slopes", "fitness/sit_up1",
            -> timeScale3

        else -> super.getSpeedScale(i, name)
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? {
        // Every name in anims turns with the neutral "rotation/0" instead of a walk-specific
        // rotation.
        return if (anims.contains(walkAnim)) "rotation/0"
        else super.resolveRotationAnim(walkAnim, z)
    }

    /**
     * Derives ground speed from track 0. wheel_idle gives twice walkSpeedBase, wheel_start half of
     * it, and wheel_finish twice until 60% of the track; at trackTime 0.3 of a 1.0 duration, 0.3 <
     * 0.6 so the wheel still moves. With no current entry or name the speed is 0.
     */
    override fun getCurrentSpeed(): Float {
            val current = spineObject.state.getCurrent(0) ?: return 0f
            val name = current.animationName ?: return 0f
            val f2 = current.trackTime / current.trackDuration
            return when (name) {
                anims[0] -> walkSpeedBase * 2f
                anims[1] -> walkSpeedBase * 0.5f
                anims[2] -> {
                    // The wheel only moves during the first part of its finish animation
                    if (f2 < 0.6f) walkSpeedBase * 2f else 0f
                }

                else -> super.currentSpeed
            }
        }

    override fun onStarted() {
        var position = Vector2(0f)
        // Only workoutType 2 can pick node 8, with one chance in two; otherwise nodes 9 or 0 are
        // equally likely.
        val useClosestNav = workoutType == 2 && getRandomFactory().nextInt(2) == 0
        val node: Int
        if (variant3 == "autumn") {
            // Autumn offset is a quarter of the vector from node 2 to node 0, with its first
            // component then zeroed.
            position = getNavGraph().node(0).position()
                .minus(getNavGraph().node(2).position())
                .times(0.25f)
            position.v[0] = 0f
            node = 0
        } else if (useClosestNav) {
            node = 8
        } else if (getRandomFactory().nextInt(2) == 0) {
            node = 9
        } else {
            // Factor lies in [0.2, 0.5); a nextFloat of 0.5 gives 0.35 of the node 2 to node 0
            // vector.
            val factor = getRandomFactory().nextFloat() * 0.3f + 0.2f
            position = getNavGraph().node(0).position()
                .minus(getNavGraph().node(2).position())
                .times(factor)
            node = 0
        }
        addAction(UmbrellaActor.GrandpaSkelState::class)
        if (variant3 == "autumn") {
            // Autumn sets the skin directly instead of queuing a skin state, so mood clothing is
            // ignored.
            spineObject.skeleton.setSkin("naked_flowers")
        } else {
            when (mood.getClothing()) {
                Mood.Clothing.NAKED -> addAction(UmbrellaActor.SkinNakedState::class)
                Mood.Clothing.HEADBAND -> addAction(UmbrellaActor.SkinSportHeadbandState::class)
                Mood.Clothing.WINTER_HAT -> addAction(UmbrellaActor.SkinSportHatState::class)
            }
        }
        // With flag 1 the actor is placed at once on the node minus the offset, using the vector's
        // two components as world X and Z; otherwise it waits for the door, leaves home and routes
        // to the node with the same offset.
        if (hasFlag(1)) {
            val target = getNavGraph().node(node).position().minus(position)
            actor.setWorldX(target.v[0])
            actor.setWorldZ(target.v[1])
        } else {
            addAction(WaitDoorAction::class)
            addAction(CharacterActions.HomeOutAction::class, 0)
            if (mood.hasWinterHat() && !hasHandItems()) {
                addAction(UmbrellaActor.StretchState::class)
            }
            addAction(SetOffsetCommand::class, position.toOffset())
            addAction(RouteToNodeOffsetAction::class, node, true)
        }
        // The autumn path returns here, so it queues no walk back to node 2, no home entry and no
        // EndAction.
        if (variant3 == "autumn") {
            playLotosSequence()
            super.onStarted()
            return
        }
        // A workoutType outside 0 to 2 queues no exercise and goes straight to the walk home.
        when (workoutType) {
            0 -> playWorkoutSequence()
            1 -> playFitnessRoutine()
            2 -> playWheelSequence()
        }
        addAction(RouteToNodeAction::class, 2)
        addAction(WaitDoorAction::class)
        addAction(CharacterActions.HomeInAction::class)
        addAction(EndAction::class)
        super.onStarted()
    }

    private fun playLotosSequence() {
        // playWheelSequence queues the lotos position and lotos face sets, which is what this
        // sequence plays.
        playWheelSequence()
    }

    private fun playWorkoutSequence() {
        // Exercises are played in random order
        (0..3).shuffled().forEachIndexed { i, exercise ->
            when (exercise) {
                0 -> {
                    addAction(CharacterActions.TurnAction::class, getRandomFactory().nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[6])
                }

                1 -> {
                    addAction(CharacterActions.TurnAction::class, getRandomFactory().nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[7])
                }

                2 -> {
                    addAction(CharacterActions.TurnAction::class, getRandomFactory().nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[8])
                }

                3 -> {
                    addAction(CharacterActions.TurnAction::class, getRandomFactory().nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[9])
                }
            }

            // Sweat can follow any exercise but the first, with probability 0.6.
            if (i >= 1 && getRandomFactory().nextFloat() > 0.4f) {
                addAction(PlayAnimationCommand::class, anims[4])
            }
        }
        // Every run ends with the after-workout breath.
        addAction(PlayAnimationCommand::class, anims[17], true)
    }

    private fun playFitnessRoutine() {
        // Counts and turns come from this time-seeded Random, while shuffled() uses Kotlin's
        // default Random, so the step order does not come from getRandomFactory.
        val randomFactory = Random(currentTime())
        (0..6).shuffled().forEachIndexed { i, step ->
            when (step) {
                0 -> {
                    addAction(CharacterActions.TurnAction::class, randomFactory.nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[15])
                    // nextInt(3, 7) excludes 7, giving 3 to 6 press repetitions between press
                    // start and press finish.
                    val pressCount = randomFactory.nextInt(3, 7)
                    for (press in 0 until pressCount) {
                        addAction(PlayAnimationCommand::class, "fitness/press_anmation", true)
                    }
                    addAction(PlayAnimationCommand::class, anims[10], true)
                }

                1 -> {
                    addAction(CharacterActions.TurnAction::class, randomFactory.nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[16])
                    // Between 2 and 5 plank holds.
                    val plankCount = randomFactory.nextInt(2, 6)
                    for (plank in 0 until plankCount) {
                        addAction(PlayAnimationCommand::class, "fitness/workout_plank_idle", true)
                    }
                    addAction(PlayAnimationCommand::class, anims[11], true)
                }

                2 -> {
                    addAction(CharacterActions.TurnAction::class, randomFactory.nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[12])
                }

                3 -> {
                    // One or two wheel steps, reused for both facings so each direction gets the
                    // same count.
                    val stepCount = randomFactory.nextInt(1, 3)
                    addAction(CharacterActions.TurnAction::class, 1)
                    addAction(WheelAction::class, stepCount)
                    addAction(CharacterActions.TurnAction::class, 0)
                    addAction(WheelAction::class, stepCount)
                }

                4 -> {
                    addAction(CharacterActions.TurnAction::class, randomFactory.nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[13])
                }

                5 -> {
                    // Right must precede left, because only MoonwalkRightAction records startPos
                    // and the left move starts from startPos + 70.
                    addAction(CharacterActions.TurnAction::class, 0)
                    addAction(MoonwalkRightAction::class)
                    addAction(MoonwalkLeftAction::class)
                }

                6 -> {
                    addAction(CharacterActions.TurnAction::class, randomFactory.nextInt(2))
                    addAction(PlayAnimationCommand::class, anims[5])
                }
            }

            if (i >= 1 && randomFactory.nextFloat() > 0.4f) {
                addAction(PlayAnimationCommand::class, anims[4])
            }
        }
        addAction(PlayAnimationCommand::class, anims[17], true)
    }

    private fun playWheelSequence() {
        val randomFactory = Random(currentTime())

        // take(2) on two shuffled values keeps both, so each run plays both lotos poses in random
        // order.
        for (position in (0..1).shuffled().take(2)) {
            if (position == 0) {
                addAction(PlayAnimationCommand::class, anims[18])
                // 4 or 5 idle loops.
                val intensity = randomFactory.nextInt(4, 6)
                for (i in 0 until intensity) {
                    addAction(PlayAnimationCommand::class, anims[19], true)
                }
                addAction(PlayAnimationCommand::class, anims[20], true)
            } else if (position == 1) {
                addAction(PlayAnimationCommand::class, anims[21])
                val laps = randomFactory.nextInt(4, 6)

                for (run in 0 until laps) {
                    addAction(PlayAnimationCommand::class, anims[22], true)
                }

                // Values 0 to 7 out of 0 to 9 give levitation 80% of the time; otherwise one more
                // face idle is played.
                if (randomFactory.nextInt(10) < 8) {
                    addAction(PlayAnimationCommand::class, anims[23], true)
                } else {
                    addAction(PlayAnimationCommand::class, anims[22], true)
                }
                addAction(PlayAnimationCommand::class, anims[3], true)
            }
        }
    }

    override fun isHeadTrackable(baseAnim: String): Boolean {
        // Lotos poses must not be replaced by another base animation
        if (listOf(anims[3], anims[18], anims[19], anims[20], anims[21], anims[22], anims[23]).contains(baseAnim)) {
            return false
        }
        return super.isHeadTrackable(baseAnim)
    }

    /**
     * Slides X from startPos + 70 back to startPos as the moonwalk track plays. Progress is
     * trackTime / (trackTime + remaining), clamped to [0, 1]; at 1 s played and 3 s left it is
     * 0.25, so X is startPos + 52.5.
     */
    inner class MoonwalkLeftAction : Command() {
        private val animName = "moonwalkL"

        override val description get() = animName

        override fun start() {
            // checkNotNull throws IllegalStateException if no track entry comes back, rather than
            // leaving trackMoonwalk unset.
            trackMoonwalk = checkNotNull(playAnimation(0, anims[14], false, false, true))
            // Completion of the queued rotation sets direction 1, returns to walking and finishes
            // the command.
            playAnimation(0, "rotation/0", false, false, true)?.runOnComplete { startPos() }
        }

        private fun startPos() {
            setDirection(1)
            switchToWalk()
            this.finish()
        }

        override fun update3(spineDeltaTime: Float) {
            val startPos = startPos
            val vector2 = startPos.plus(Vector2(70f, 0f))
            val trackTime = trackMoonwalk.trackTime
            val progress = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
            val x = vector2.v[0]
            actor.setWorldX(x + (startPos.v[0] - x) * progress)
        }
    }

    /**
     * Mirror of the left action: records startPos, then moves X from startPos to startPos + 70 by
     * the same progress formula, and on completion sets direction 2.
     */
    inner class MoonwalkRightAction : Command() {
        private val animName = "moonwalkR"

        override val description get() = animName

        override fun start() {
            startPos = worldPos2D
            trackMoonwalk = checkNotNull(playAnimation(0, anims[14], false))
            playAnimation(0, "rotation/0", false, false, true)?.runOnComplete { startPos() }

            // Clears the velocity's X and Z components so residual motion does not add to the
            // scripted X.
            val velocity = getVelocity()
            val zero = Vector2(0f)
            velocity.v[0] = zero.v[0]
            velocity.v[2] = zero.v[1]
        }

        private fun startPos() {
            setDirection(2)
            switchToWalk()
            this.finish()
        }

        override fun update3(spineDeltaTime: Float) {
            val startPos = startPos
            val add = startPos.plus(Vector2(70f, 0f))
            val trackTime = moonwalkTrackTime()
            val progress = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
            val x = startPos.v[0]
            actor.setWorldX(x + (add.v[0] - x) * progress)
        }

        private fun moonwalkTrackTime(): Float = trackMoonwalk.trackTime
    }

    /**
     * Queues wheel_start, then abs(steps) wheel_idle loops and wheel_finish on track 0; with steps
     * 0 only start and finish play. Movement comes from getCurrentSpeed.
     */
    inner class WheelAction(private val steps: Int) : Command() {
        private val label = "wheel($steps)"

        override val description get() = label

        override fun start() {
            // Clears X and Z velocity before the wheel starts, as the moonwalk does.
            val velocity = getVelocity()
            val zero = Vector2(0f)
            velocity.v[0] = zero.v[0]
            velocity.v[2] = zero.v[1]
            playAnimation(0, anims[1], false)
            for (i in 1..abs(steps)) {
                playAnimation(0, anims[0], false, false, true)
            }
            playAnimation(0, anims[2], false, false, true)
        }

        override fun update3(spineDeltaTime: Float) {
            // Advances track 0 by the frame's spine delta on each update.
            advanceTrack(0, spineDeltaTime)
        }
    }

    companion object
}
