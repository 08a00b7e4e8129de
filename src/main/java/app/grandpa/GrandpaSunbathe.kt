/*
 * Drives a grandpa who walks to a random spot near the house, lies down to sunbathe and cycles
 * weighted idle poses until rain or a time limit sends him back in. setupStates picks the spot and
 * queues the walk, or places him directly when flag 1 is set, followed by the start animation.
 * onInit reads the current track 0 animation to decide which poses may follow. The rain listener
 * only sets a flag, and the next onInit acts on it.
 */
package app.grandpa

import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.SetOffsetCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import random.WeightedChooser
import event.EventDispatcher.Event
import event.EventDispatcher.EventListener
import app.math.Vector2

class GrandpaSunbathe(controller: GameController, actor: SpineLandscapeActor, ordinal: Int = 0) : UmbrellaActor("grandpa_sunbathe", controller, actor, ordinal), EventListener<Any> {
    private var rainStarted = false
    /**
     * All seven sunbathe animations use 0.75/baseSpeed instead of the inherited scale.
     */
    private val speedFactor = 0.75f / baseSpeed
    private val animNames = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    companion object {
    }

    override fun getSpeedScale(track: Int, anim: String): Float {
        for (aanim in animNames) {
            if (aanim == anim) return speedFactor
        }
        return super.getSpeedScale(track, anim)
    }


    fun handleRainEvent(event: Event) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == animNames[1]) {
            if (z) "rotation/0" else null
        } else super.resolveRotationAnim(walkAnim, z)
    }

    override fun release() {
        super.release()
        eventQueue.removeListener(this)
    }

    override fun setupStates() {

        // dx lies in [0.4, 0.6).
        val dx = random.nextFloat() * 0.2f + 0.4f
        val loc: Int
        val v: Vector2
        // Because the spot is node(loc) minus v, cases 0 and 1 put it dx of the way from node 0
        // toward node 2, or from node 1 toward node 3. For example, with node 0 at (100,0), node 2
        // at (0,0) and dx 0.5, v is (50,0) and the spot is (50,0). The third case uses a
        // fixed-shape offset from node 0.
        when (random.nextInt(3)) {
            0 -> {
                loc = 0
                v = navGraph.node(0).position().minus(navGraph.node(2).position()).times(dx)
            }
            1 -> {
                loc = 1
                v = navGraph.node(1).position().minus(navGraph.node(3).position()).times(dx)
            }
            else -> {
                loc = 0
                v = Vector2(dx * 50f, 100f)
            }
        }
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinNakedState::class)
        if (hasFlag(1)) {
            val nodeVec = navGraph.node(loc).position().minus(v)
            // toArray gives x then z for the placement.
            actor.setWorldX(nodeVec.toArray()[0])
            actor.setWorldZ(nodeVec.toArray()[1])
            // The direction is forced, to 2, only at node 0.
            if (loc == 0) setDirection(2)
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            if (loc == 1) {
                // From loc 1, the walk first goes through node 3.
                queueByClass(MoveCommand::class, 3, MoveCommand.MoveType.MOVE)
            }
            // Negating v makes the offset walk target the same node(loc) minus v spot used by
            // direct placement.
            queueByClass(SetOffsetCommand::class, v.negate())
            queueByClass(MoveCommand::class, loc, MoveCommand.MoveType.MOVE_OFFSET)
        }
        queueByClass(PlayAnimationCommand::class, animNames[0])
        super.setupStates()
        eventQueue.addListener("rain", this)
    }

    override fun onEvent(event: Any) {
        handleRainEvent(event as Event)
    }

    override fun isHeadTrackable(baseAnim: String): Boolean {

        // The stomach idle and both rotations turn off head tracking.
        val bannedAnims = listOf(animNames[4], animNames[5], animNames[6])
        if (baseAnim in bannedAnims) return false
        return super.isHeadTrackable(baseAnim)
    }

    override fun onInit() {
        // excluded is true while track 0 is in the stomach idle or the first rotation.
        val listOfExclusion = listOf(animNames[4], animNames[5])
        val excluded = trackAnims[0] in listOfExclusion
        if (rainStarted || elapsedTime() > 120f) {
            if (excluded) {
                // rotation2 is queued first, so sunbathe/end follows a pose outside the excluded
                // set.
                queueByClass(PlayAnimationCommand::class, animNames[6])
            }
            queueByClass(PlayAnimationCommand::class, animNames[1])
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
            return
        }
        if (excluded) {
            // From an excluded pose, weights 3 and 1 choose between staying in the stomach idle
            // and rotation2, which is not in the excluded list.
            when (WeightedChooser(arrayOf(Pair(3f, 0), Pair(1f, 1))).choose()) {
                0 -> queueByClass(PlayAnimationCommand::class, animNames[4])
                else -> queueByClass(PlayAnimationCommand::class, animNames[6])
            }
        } else {

            // Otherwise weights 2, 2 and 1 choose idle, idle2 or rotation, and rotation moves into
            // the excluded set.
            when (WeightedChooser(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).choose()) {
                0 -> queueByClass(PlayAnimationCommand::class, animNames[2])
                1 -> queueByClass(PlayAnimationCommand::class, animNames[3])
                else -> queueByClass(PlayAnimationCommand::class, animNames[5])
            }
        }
    }
}
