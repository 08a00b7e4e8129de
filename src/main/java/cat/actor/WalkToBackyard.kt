/*
 * Walks the cat in from the left to grandma's bowl, drinks there and then moves on to the
 * backyard. doStart places the character and queues the whole sequence: a move to node 2 with an
 * offset, a stop, DrinkMilkScript run as a command, a turn, the bench-to-backyard transition and a
 * move to node 11.
 */
package cat.actor

import actor2.SpineLandscapeActor
import action.RunScriptCommand
import action.StopMoveCommand
import action.ZTransitionCommand
import app.actor.GrandmaBowl
import app.actor.SpineWalkActor
import app.math.Vector2
import kotlin.math.min

class WalkToBackyard(actor: SpineLandscapeActor): CatActor(actor) {
    companion object {
    }

    init {
        setDisappearOnFinish(false)
    }

    override fun doStart() {
        character.setVisible(true)
        setInertiaMode(SpineWalkActor.InertiaMode.NO_INERTIA)
        // One unit less than the bowl's second coordinate, used as the target offset at node 2.
        val bowlY = GrandmaBowl.instance.position().toArray()[1] - 1.0f
        setDirection(2)
        applyDirection()
        val startPos = Vector2(0.0f,0.0f)
        val node2 = this.navGraph.node(2)
        this.character.setWorldZ(node2.point().toArray()[1])
        // Screen X comes from the container-local position of the global origin, then moves 50
        // further left.
        this.character.setScreenX(this.container.globalToLocal(startPos).toArray()[0])
        this.character.setWorldX(this.character.getWorldX() - 50.0f)
        // Clamps the start to at most node 2's X - 140, so the walk to the -40 offset covers at
        // least 100 units.
        this.character.setWorldX(min(this.character.getWorldX(), node2.point().toArray()[0] + -40.0f - 100))
        setDirection(2)
        queueMoveOffset(2, -40.0f,bowlY)
        queueCommand(StopMoveCommand())
        queueCommand(RunScriptCommand(DrinkMilkScript(spineActor)))
        queueCommand(TurnAction( 1))
        queueCommand(ZTransitionCommand("walk/transition/0_bench_to_0_backyard", "motion", 11, true ))
        queueMoveOffset(11, -100.0f,0.0f)
    }
    override fun onInit() {

    }
    
}
