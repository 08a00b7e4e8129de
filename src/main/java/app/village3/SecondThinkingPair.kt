/*
 * Runs a two-pass exchange with B_FIRST priority. Grandpa (A) keeps queuing action 8 until grandma
 * (B) has finished her second pass; his next callback then queues 7 and extracts.
 */
package app.village3

import action.ExtractAction
import app.cow.GrandmaBenchBehavior
import app.grandpa.GrandpaBench
import kotlin.random.Random
import app.actor.SpineWalkActor as ScriptSpineBase

class SecondThinkingPair(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode) :
    ScriptPair(
        a, b, startNow
    ) {
    private var firstPassDone = false

    private var secondPassDone = false

    init {
        setPriority(Priority.B_FIRST)
    }

    override fun thinkingA(s: ScriptSpineBase) {
        require(s is GrandpaBench)
        val grandpaBench = s
        if (secondPassDone) {
            grandpaBench.queueByClass(GrandpaBench.ActionState::class, 7)
            grandpaBench.setStateByClass(ExtractAction::class)
        } else {
            grandpaBench.queueByClass(GrandpaBench.ActionState::class, 8)
        }
    }

    override fun thinkingB(s: ScriptSpineBase) {
        require(s is GrandmaBenchBehavior)
        val grandmaBench = s
        if (firstPassDone) {
            grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 12)
            grandmaBench.setStateByClass(ExtractAction::class)
            // This flag is what releases grandpa on his next callback.
            secondPassDone = true
        } else {
            grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 10)
            // nextInt(5, 7) gives 5 or 6, and the loop runs n+1 times, so action 11 is queued 6 or
            // 7 times.
            var n = Random.nextInt(5, 7)
            while (n >= 0) {
                grandmaBench.queueByClass(GrandmaBenchBehavior.BenchAction::class, 11)
                n--
            }
            firstPassDone = true
        }
    }
}
