/*
 * Runs a fixed four-step exchange between a GrandpaBench (A) and a GrandmaBenchBehavior (B). Its
 * A_FIRST priority makes adjustDepth, when it runs, keep B's worldZ at least 0.01 above A's.
 */
package app.village3

import action.BarrierCommand
import action.ExtractAction
import app.cow.GrandmaBenchBehavior
import app.grandpa.GrandpaBench
import app.actor.SpineWalkActor as ScriptSpineBase

class FirstThinkingPair(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode) :
    ScriptPair(
        a, b, startNow
    ) {
    init {
        setPriority(Priority.A_FIRST)
    }

    override fun thinkingA(s: ScriptSpineBase) {
        // A non-GrandpaBench actor makes require throw before anything is queued.
        require(s is GrandpaBench)
        val grandpaBench = s
        // Grandpa's actions 23 to 26 are separated by BarrierCommand states, and after the last
        // one ExtractAction is set instead.
        grandpaBench.queueByClass(GrandpaBench.ActionState::class, 23)
        grandpaBench.setStateByClass(BarrierCommand::class)
        grandpaBench.queueByClass(GrandpaBench.ActionState::class, 24)
        grandpaBench.setStateByClass(BarrierCommand::class)
        grandpaBench.queueByClass(GrandpaBench.ActionState::class, 25)
        grandpaBench.setStateByClass(BarrierCommand::class)
        grandpaBench.queueByClass(GrandpaBench.ActionState::class, 26)
        grandpaBench.setStateByClass(ExtractAction::class)
    }

    override fun thinkingB(s: ScriptSpineBase) {
        require(s is GrandmaBenchBehavior)
        val grandmaBench = s
        // Grandma mirrors the pattern with actions 3 to 6, so each side sets the same three
        // barriers before extracting.
        grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 3)
        grandmaBench.setStateByClass(BarrierCommand::class)
        grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 4)
        grandmaBench.setStateByClass(BarrierCommand::class)
        grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 5)
        grandmaBench.setStateByClass(BarrierCommand::class)
        grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 6)
        grandmaBench.setStateByClass(ExtractAction::class)
    }
}
