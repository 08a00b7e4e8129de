/*
 * Base for actor commands, and every method reads character, so it must be set first. By default
 * update3 falls through update2 to update, and finish returns the actor to ThinkingCommand.
 */
package action

import app.actor.SpineWalkActor
import kotlin.reflect.KClass

abstract class Command {
    lateinit var character: SpineWalkActor

    /** The actor the command runs on; the same as [character]. */
    var owner: SpineWalkActor
        get() = character
        set(value) {
            character = value
        }
    /**
     * CommandFactory.create overwrites this with the requested id.
     */
    var type: KClass<*> = this::class
    
    protected open fun finish() {
        character.setStateByClass(ThinkingCommand::class)
    }

    open fun update3(dtSec: Float) {
        update2(dtSec)
    }

    open fun update2(dtSec: Float) {
        update(dtSec)
    }

    open fun update(dtSec: Float) {
    }

    open fun start() {
    }

    abstract val description: String
}
