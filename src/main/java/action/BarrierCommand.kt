/*
 * Holds its actor until every actor in its tags runs a BarrierCommand, then moves each other
 * tagged actor on to its next queued command and finishes itself, which sends the owner to
 * ThinkingCommand.
 */
package action

class BarrierCommand : Command() {
    override val description: String
        get() = "Barrier"

    override fun update3(dtSec: Float) {
        var allBarriers = true
        for (character in character.tags) {
            if (character.currentCmdType != BarrierCommand::class) {
                allBarriers = false
                break
            }
        }
        if (!allBarriers) return
        for (character in character.tags) {
            if (character != this@BarrierCommand.character) {
                character.popAndApplyCmd()
            }
        }
        finish()
    }

    override fun start() {
    }
}
