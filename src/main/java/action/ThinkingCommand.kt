package action

open class ThinkingCommand : Command {
    private val isSticky: Boolean

    override fun update3(dtSec: Float) {
        if (isSticky) {
            // A sticky thinker replaces itself with a fresh sticky thinker on every update.
            character.applyCommand(ThinkingCommand(true))
        }
    }

    override fun start() {
        // An empty queue asks the callback, or onInit when there is none, to fill it; if it is
        // still empty, the actor stays idle.
        if (character.cmdQueue.isEmpty()) {
            val callback = character.callback
            if (callback != null) {
                callback.invoke(character)
            } else {
                character.refillQueue()
            }
            if (character.cmdQueue.isEmpty()) return
        }
        // A barrier holds the queue until BarrierCommand releases it; a command that the refill
        // applied itself (a thinker that already took the next one) is not replaced.
        if (character.currentCmd === this && character.currentCmdType != BarrierCommand::class) {
            character.popAndApplyCmd()
        }
    }

    override val description: String
        get() = "thinking(isSticky=$isSticky)"

    constructor(isSticky: Boolean = false) {
        this.isSticky = isSticky
    }
}
