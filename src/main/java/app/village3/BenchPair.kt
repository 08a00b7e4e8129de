/*
 * Scripts a bench scene for a GrandpaArtist as actor A and a GrandmaBenchBehavior as actor B. Each
 * thinking callback queues that actor's whole routine at once and ends with ExtractAction. require
 * throws IllegalArgumentException for any other actor type.
 */
package app.village3

import action.BarrierCommand
import action.DelayAction
import action.ExtractAction
import action.MoveCommand
import app.cow.GrandmaBenchBehavior
import app.grandpa.GrandpaArtist
import kotlin.random.Random
import app.actor.SpineWalkActor as ScriptSpineBase

class BenchPair(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode) :
    ScriptPair(a, b, startNow) {
    override fun thinkingA(s: ScriptSpineBase) {
        require(s is GrandpaArtist)
        val artist = s
        artist.queueByClass(GrandpaArtist.PathAction::class, 36)
        for (i in 0..<6) {
            // Each of the six rounds adds path 29+i with a chance of 1 in 3 before the fixed path
            // 23+i; for example, round 2 queues 31 then 25, or just 25.
            if (Random.nextInt(3) == 0) {
                artist.queueByClass(GrandpaArtist.PathAction::class, 29 + i)
            }
            artist.queueByClass(GrandpaArtist.PathAction::class, 23 + i)
        }
        artist.setStateByClass(BarrierCommand::class)
        artist.queueByClass(GrandpaArtist.PathAction::class, 22)
        artist.queueByClass(MoveCommand::class, 9, MoveCommand.MoveType.MOVE)
        artist.setStateByClass(ExtractAction::class)
    }

    override fun thinkingB(s: ScriptSpineBase) {
        require(s is GrandmaBenchBehavior) { "grandma on bench expected" }
        val actor = s
        actor.queueByClass(GrandmaBenchBehavior.BenchAction::class, 7)
        actor.queueByClass(GrandmaBenchBehavior.BenchAction::class, 8)
        actor.setStateByClass(BarrierCommand::class)
        actor.queueByClass(DelayAction::class, 3000)
        actor.queueByClass(GrandmaBenchBehavior.BenchAction::class, 9)
        actor.setStateByClass(ExtractAction::class)
    }
}
