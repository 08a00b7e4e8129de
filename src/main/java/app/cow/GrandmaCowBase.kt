/*
 * Sets up a grandma character on top of the hand-and-head actor. The init block fixes its walking
 * parameters and registers a command that reapplies the controller's skin. Entering and leaving
 * home are each played as a pair of animations, one for the actor and one for the stage door.
 * onHomeIn starts both and records them together in syncedTracks. Running out of home is handled
 * specially: it gets no blend, a rotation fallback, and an event hook that reports direction flips
 * from the animation.
 */
package app.cow

import action.Command
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import home.HomeAnimations
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandmaCowBase protected constructor(id: String, val controller: MilkBowlController, actor: SpineLandscapeActor, walkActor: Int = 0) : HandHeadActor(id, actor, walkActor) {
    init {
        setTurnLimit(50f)
        setWalkSpeedBase(2.2f)
        setRunSpeed(5F)
        setStepLength(54.687496f)
        setBlendIn(17.187498f)
        setBlendOut(10.937499f)
        setHeadVariation(HeadVariation.NONE)
        // Each time the command is queued by class, the factory builds a new inner instance bound
        // to this actor.
        cmdFactory.register(SkinDefaultAction::class) {
            SkinDefaultAction()
        }
    }

    inner class SkinDefaultAction : Command() {
        private val actionName = "skinDefault"

        override val description: String
            get() = actionName

        override fun start() {
            val name = controller.skinName
            spineObject.skeleton.setSkin(name)
            // Resetting to the setup pose after the skin change makes the slots take the new
            // skin's attachments.
            spineObject.skeleton.setToSetupPose()
            finish()
        }
    }

    /**
     * Grandma is slower when starting walking
     */
    override fun getSpeedScale(track: Int, name: String): Float {
        return if (name == "walk/start") .75f else super.getSpeedScale(track, name)
    }

    override fun getHomeInAnimation(blend: Int): Pair<String, String> {
        // The blend argument is not used. Entry always uses the first home-in animation, paired
        // with the door's opening animation.
        return Pair(HomeAnimations.homeInAnimations.get(0), "grandma/open_home_in")
    }

    override fun getHomeOutAnimation(runnung: Boolean): Pair<String, String> {
        // Index 1 is the running exit and index 0 the walking one. The second element is the door
        // animation played alongside it.
        return Pair(HomeAnimations.homeOutAnimations.get(if (runnung) 1 else 0), "grandma/open_home_out")
    }

    override fun resolveRotationAnim(walkAnim: String, left: Boolean): String? {
        return if (walkAnim in HomeAnimations.homeOutAnimations) {
            // When leaving home, a left turn maps to rotation/0 and a right turn to null, so only
            // left turns get a rotation animation.
            if (left) "rotation/0" else null
        } else {
            super.resolveRotationAnim(walkAnim, left)
        }
    }

    override fun onHomeIn(finishToDirect: Boolean) {
        setDirection(1)
        stopWalking()
        val anims = getHomeInAnimation()
        homeInThreshold = 1f
        val trackEntry = playAnimation(0, anims.first, false, finishToDirect)
        // The door animation runs at this actor's base speed. The pair is stored in syncedTracks
        // only when both entries exist.
        val trackEntry2 = stage2.doorController.playAnimation(anims.second, baseSpeed)
        if (trackEntry != null && trackEntry2 != null) {
            syncedTracks.add(Pair(trackEntry, trackEntry2))
        }
        stage2.doorController.playAnimation("idle", 1f, true)
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // The running exit and the two hand-carry exit tracks get a zero blend, so whatever
        // follows them starts at once.
        return if (cur == HomeAnimations.homeOutAnimations.get(1)) 0f else if (cur == "tracks/hand/home_out/hand_carry_right") 0f else if (cur == "tracks/hand/home_out/hand_carry_left") 0f else super.getBlendDuration(
            cur,
            next
        )
    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, reset: Boolean, immediate: Boolean, delay: Float): SpineTrackEntry? {
        val entry = super.playAnimation(trackIndex, name, loop, reset, immediate, delay)
        // Only the running home-out on track 0 gets the flip listener. Every other call returns
        // the entry untouched.
        if (trackIndex == 0 && name == HomeAnimations.homeOutAnimations.get(1) && entry != null) {
            entry.setListener { state, track, entry, event -> onFlipEvent(state, track, entry, event) }
        }
        return entry
    }

    private fun onFlipEvent(state: SpineAnimationState?, track: Int, entry: SpineTrackEntry?, name: String) {
        // Any event on track 2 counts as a flip, while on track 5 only the event named flip does.
        if (track == 2) {
            super.onDirectionChanged(false)
        } else if (track == 5) {
            if (name == "flip") {
                super.onDirectionChanged(false)
            }
        }
    }

    companion object
}
