/*
 * Sends a character out of the house to a well, draws water and walks back in, with no random
 * sequence. setup places the hidden body at node 2. It then either starts at node 33 (flag 1) or
 * queues the door, home-out and a route to 33. In both cases it follows with TakeWaterAction, the
 * route back to node 2, the door, home-in and end. TakeWaterAction plays the character's
 * take-water clip, starts the well's own spine and copies the character's track time into the well
 * each update until the character's clip completes. While the current command is "walk", walk
 * animations become bucket and diagonal variants.
 */
package app.grandpa

import action.Command
import action.EndAction
import action.WaitDoorAction
import app.actor.HandHeadActor.HomeInAction
import app.actor.HandHeadActor.HomeOutAction
import actor2.SpineLandscapeActor
import app.math.Vector2

class GrandpaWell(controller: GameController, actor: SpineLandscapeActor, index: Int = 0):
    UmbrellaActor("grandpa_well", controller, actor, index) {
    /**
     * Looked up by name on every access. The cast throws if the container has no
     * SpineLandscapeActor named "well_spn".
     */
    private val wellActor get() = getContainer().getChildByName("well_spn") as SpineLandscapeActor
    @get:JvmName("wellSpineObject")
    private val spineObject get() = wellActor.spine

    init {
        homeOutMargin = 0f
        // This registration lets queueByClass(TakeWaterAction::class) in setup build the inner
        // command.
        cmdFactory.register(TakeWaterAction::class) {
            TakeWaterAction()
        }
    }

    override fun pickDirectionAnim(dir: Float, inSpace: Boolean): String {
        var anim = ""
        // Example: inSpace with dir 10 and direction 2 gives the full bucket. Any dir of 20 or
        // more gives a diagonal, and the remaining cases keep the empty bucket.
        if(getCurrentCommandName() == "walk") {
            anim = "well/walk_empty_bucket"
            if (inSpace) {
                if (dir < 20) {
                    if (getDirection() != 1) anim = "well/walk_full_bucket"
                } else {
                    anim = "well/diagonal_walk_45"
                }
            } else {
                if (dir < 20) {

                } else {
                    anim = "well/diagonal_walk_from_45"
                }
            }
        }
        else {
            anim = super.pickDirectionAnim(dir, inSpace)
        }

        return anim
    }

    override fun getRandomVariant(): Int = 0

    override fun getHomeInAnimation(direction: Int): Pair<String, String> {
        return Pair(
            "well/home_in_45",
            "open_home_in_well",
        )
    }

    override fun getHomeOutAnimation(force: Boolean): Pair<String, String> {
        // Direction 1 is set and synced before the check, so a call rejected by require still
        // changes direction.
        setDirection(1)
        syncDirection()

        // require throws IllegalArgumentException when force is false.
        require(force)
        return Pair(
            if(force) "well/home_out" else "",
            "open_home_out"
        )
    }

    override fun getCurrentSpeed(): Float {
        val track = getBodySpine().getState().getCurrent(0)
        var speed = 0f
        track?.getAnimationName()?.let {
            speed = when {
                // Every "well/" clip containing "walk", including the diagonals, moves at
                // walkSpeedBase times walkSpeed. With no track, the speed stays 0.
                it.startsWith("well/") && it.contains("walk") -> walkSpeedBase * walkSpeed
                else -> super.getCurrentSpeed()
            }
        }
        return speed
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Home-out switches with no blend; the 45-degree home-in blends for 0.25.
        return if(next.contains("home_out")) 0f
        else if(next.contains("home_in_45")) 0.25f
        else super.getBlendDuration(cur, next)
    }

    override fun setup() {
        // Starts hidden at node 2, with Z raised by 2 above the node.
        var node = navGraph.getNode(2).getPosition()
        body.setWorldX(node.getCoords()[0])
        body.setWorldZ(node.getCoords()[1]+2)
        body.setVisible(false)
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        if(hasFlag(1)) {
            node = navGraph.getNode(33).getPosition()
            body.setWorldX(node.getCoords()[0])
            body.setWorldZ(node.getCoords()[1])
        }
        else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HomeOutAction::class, 1)
            queueRoute(2, 33)
        }
        // Both branches reach node 33 before taking water, then return to node 2 for home-in.
        queueByClass(TakeWaterAction::class)
        queueRoute(33, 2)
        queueByClass(WaitDoorAction::class)
        queueByClass(HomeInAction::class)
        queueByClass(EndAction::class)
        super.setup()
    }

    override fun onInit() {
        //no random sequence here
    }

    inner class TakeWaterAction: Command() {
        private val name = "takeWater"
        override val description: String get() = name
        override fun update3(dt: Float) {
            // The character's track 0 drives the well: its track time is copied into the well's
            // track 0 on each update, keeping the two clips aligned.
            val track = this@GrandpaWell.getTrackEntries()[0]
            val state = spineObject.getState()
            val current = state.getCurrent(0)
            if(track != null && current != null) current.setTrackTime(track.getTrackTime())
            // The action finishes when the character's track is gone or complete. Nothing here
            // stops the well's clip.
            if(track == null || track.isComplete()) {
                finish()
            }
        }

        override fun start() {
            playAnimation(0, "well/take_water", false)
            spineObject.setAnimation(0, "animation", false, false)

            // Writes the coordinates of Vector2(0f) into components 0 and 2 of the vector returned
            // by getVelocity().
            val p = Vector2(0f)
            val t = this@GrandpaWell.getVelocity()
            t.getComponents()[0] = p.getCoords()[0]
            t.getComponents()[2] = p.getCoords()[1]
        }
    }

    companion object
}
