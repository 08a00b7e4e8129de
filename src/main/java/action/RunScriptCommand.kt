/*
 * Runs a script on the actor and stays current until the script's onFinish fires, since update3
 * does nothing. Then onComplete receives the actor, and the command finishes unless the actor is
 * cancelled.
 */
package action

import app.actor.SpineWalkActor
import script.Script

class RunScriptCommand(
    private val script: Script,
    private val onComplete: ((SpineWalkActor) -> Unit)? = null
) : Command() {
    override val description: String
        get() = "runScript"

    override fun update3(dtSec: Float) {
    }

    override fun start() {
        script.onFinish.addOnce { onScriptDone(this, it) }
        character.runScript(script)
    }

    private fun onScriptDone(command: RunScriptCommand, it: Script.Context) {
        command.onComplete?.invoke(command.character)
        if (command.character.isCancelled) return
        command.finish()
    }
}
