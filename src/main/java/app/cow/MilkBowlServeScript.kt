/*
 * Plays the grandma carrying the milk bowl out or back in. The mode string picks both the spine
 * animation and the door animation. Queued commands reset the bowl, set the default skin, wait for
 * the door and play the bowl animation before ending. Spine events during that animation show or
 * remove the bowl. A depth override is applied only within a window of each animation pass.
 */
package app.cow

import action.Command
import action.EndAction
import action.ThinkingCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.SeasonalLandscape as VillageLandscape

class MilkBowlServeScript(val mode: String, controller: MilkBowlController, actor: SpineLandscapeActor) : GrandmaCowBase("grandma_milk_bowl_serve", controller, actor) {
    /**
     * The bowl is reset before any command runs, and the animation command starts only after
     * WaitDoorAction in the queue.
     */
    override fun addRules() {
        stage2.ambientController.resetBowl()
        queueCommand(SkinDefaultAction())
        queueCommand(WaitDoorAction())
        queueCommand(HomeMilkBowlAnimation())
        queueCommand(EndAction())
    }

    override fun onInit() {}

    inner class HomeMilkBowlAnimation : Command() {
        private val animationName = "home_milk_bowl_$mode"
        override val description: String
            get() = animationName

        override fun update3(dt: Float) {
            val track = firstTrack
            // With trackTime 1.4 and trackDuration 2, progress is 0.7, which lies inside both
            // modes' windows.
            val progress = track.trackTime / track.trackDuration
            // Taking the fraction keeps the window repeating on every pass if track time runs past
            // one duration.
            val partProgress = progress % 1f
            // The window opens at 0.6 for take_out and at 0.4 for take_in, and closes at 0.8.
            // Inside it the actor gets the bowl's depth; outside it, NaN clears the override.
            if (partProgress > (if (mode == "take_out") 0.6f else 0.4f) && partProgress < 0.8f) {
                if (landscapeActor.pseudoZ.isNaN()) {
                    landscapeActor.pseudoZ = VillageLandscape.bowlPseudoZ()
                }
            } else if (!landscapeActor.pseudoZ.isNaN()) {
                landscapeActor.pseudoZ = Float.NaN
            }
        }

        override fun start() {
            setDirection(2)
            resetState()
            // The actor is placed at x 0, one unit further in z than the bowl.
            landscapeActor.worldX = 0.0f
            landscapeActor.worldZ = VillageLandscape.bowlWorldZ() + 1f
            landscapeActor.isVisible = true
            // Plays on track 0 without looping; a null entry throws.
            val entry = playAnimationOnTrack(0, "bowl_milk/$mode", false, false)
                ?: throw IllegalStateException("Required value was null.")
            entry.setListener { state, type, trackEntry, eventName ->
                handleEvent(this@MilkBowlServeScript, state, type, trackEntry, eventName)
            }
            stage2.doorController.playAnimation("grandma/" + mode, baseSpeed)
            // The door plays the mode's grandma animation first, then "idle" with the looping flag
            // set.
            stage2.doorController.playAnimation("idle", baseSpeed, true)
        }

        private fun handleEvent(script: MilkBowlServeScript, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            when (type) {
                // A type 3 callback moves the script to its ThinkingCommand state.
                3 -> {
                    script.setStateByClass(ThinkingCommand::class)
                }
                5 -> {
                    // The bowl appears on "on" only for take_out, and it is removed on "off" only
                    // for take_in; other event names do nothing.
                    if (script.mode == "take_out" && eventName == "on") {
                        script.stage2.ambientController.showBowl()
                    }
                    if (script.mode == "take_in" && eventName == "off") {
                        // Before the bowl is removed, the skeleton's "milk" slot is set to the
                        // "milk" attachment.
                        script.spineActor.skeleton().setAttachment("milk", "milk")
                        script.stage2.ambientController.removeBowl()
                    }
                }
            }
        }
    }
}
