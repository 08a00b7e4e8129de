/*
 * Adds the first stop animation the skeleton has to track 0 and waits on that track each update.
 */
package action

import rs.core.severe

class StopMoveCommand : Command() {
    override fun update3(dtSec: Float) {
        character.waitForTrack(0, dtSec)
    }

    override val description: String
        get() = "stopMove"

    override fun start() {
        val moveMode = character.moveMode
        // Tried in this order; for moveMode "run" the names are "run/stop", "run/run_stop",
        // "run/end" and "run/run_finish".
        val stopAnimations = listOf(
            "$moveMode/stop",
            "$moveMode/" + moveMode + "_stop",
            "$moveMode/end",
            "$moveMode/" + moveMode + "_finish"
        )
        for (anim in stopAnimations) {
            if (character.spineObject.state.hasAnimation(anim)) {
                character.addAnimation(character.trackAnims[0], anim, false)
                if (character.moveMode == "run") {
                    character.onRunStopped()
                }
                return
            }
        }
        // When none is found, no animation is added and only a severe log is written.
        severe("${character.view.name} CommandStopMove.set() Can't find animation to stop walking")
    }
}
