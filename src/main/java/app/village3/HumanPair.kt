/*
 * Pairs a DogActor (A) with a human actor (B), both started at once. The human gets exactly one
 * turn: its first callback queues one bench action, and its next extracts it and sets dismissed.
 * After that, the dog's next callback extracts the dog too.
 */
package app.village3

import action.BarrierCommand
import action.ExtractAction
import action.DelayAction
import app.cow.GrandmaBenchBehavior
import app.dog.DogActor
import app.grandpa.GrandpaBench
import app.actor.ActorRole
import app.actor.SpineWalkActor as ScriptSpineBase

class HumanPair(
    a: ScriptSpineBase, b: ScriptSpineBase, private val human: ActorRole
) :
    ScriptPair(a, b, StartMode.BOTH) {

    private var stepsLeft = 1
    private var dismissed = false

    override fun thinkingA(s: ScriptSpineBase) {
        require(s is DogActor)
        if (dismissed) {
            s.setStateByClass(ExtractAction::class)
            return
        }

        val dog = s
        dog.setStateByClass(BarrierCommand::class)
        dog.queueByClass(DogActor.AllowHeadCommand::class, true)
        // Any role other than GRANDPA, not only GRANDMA, gets action 17.
        val dogId = if (human == ActorRole.GRANDPA) 16 else 17
        dog.queueByClass(DogActor.ActionCommand::class, dogId)
        dog.queueByClass(DogActor.ActionCommand::class, 18)
        dog.queueByClass(DelayAction::class, 1000)
    }

    override fun thinkingB(s: ScriptSpineBase) {
        if (stepsLeft == 0) {
            s.setStateByClass(ExtractAction::class)
            dismissed = true
            return
        }

        stepsLeft--
        val actor = s
        actor.setStateByClass(BarrierCommand::class)
        // For a role that is neither, only the barrier is set and nothing is queued this turn.
        if (human == ActorRole.GRANDPA) {
            actor.queueByClass(GrandpaBench.ActionState::class, 27)
        } else if (human == ActorRole.GRANDMA) {
            actor.queueByClass(GrandmaBenchBehavior.BenchAction::class, 13)
        }
    }
}
