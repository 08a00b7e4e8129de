/*
 * Drives a grandma actor who leaves the house, walks to node 8 and then routes to random nodes,
 * one per onInit, until elapsed time passes 60, when she routes to node 2 and goes back inside.
 */
package app.cow

import action.EndAction
import action.RouteToNodeAction
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import kotlin.random.Random

class GrandmaWanderBehavior(controller: MilkBowlController, actor: SpineLandscapeActor, landId: Int = 0): GrandmaCowBase("grandma_wander", controller, actor, landId) {
    /**
     * Node ids in the navigation graph that a wander step can pick.
     */
    private val wanderPoints = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun addRules() {
        addCommand(SkinDefaultAction::class)

        // Flag 1 skips the door wait and going outside.
        if (!hasFlag(1)) {
            // go out of the home
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeOutAction::class, 1)
        }
        addCommand(RouteToNodeAction::class, 8)

        super.addRules()
    }


    override fun onInit() {
        if (getElapsedTime() > 60) {
            // go home
            addCommand(RouteToNodeAction::class, 2)
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeInAction::class)
            addCommand(EndAction::class)
        } else {
            // Each pick is independent, so the same node can come up twice in a row.
            val index = wanderPoints.random(Random)
            addCommand(RouteToNodeAction::class, index)
        }
    }

}
