/*
 * Shows the actor and, if resetPosition is set, switches it to running. It then sets
 * "<moveMode>/start" (for example "walk/start") on track 0 and waits on that track each update.
 */
package action

class StartMoveCommand(private val resetPosition: Boolean = false) : Command() {
    override val description: String
        get() = "startMove"

    override fun update3(dtSec: Float) {
        character.waitForTrack(0, dtSec)
    }

    override fun start() {
        character.view.setVisible(true)
        if (resetPosition) {
            character.switchToRun()
        }
        character.setAnimation(0, character.moveMode + "/start", false)
    }
}
