/*
 * Walks grandpa around the house: he starts at node 2 facing direction 0, with free roam and no
 * inertia, while playing the umbrella animation. onInit then queues a fixed chain of moves through
 * nodes 9, 12, 14, 15, 10, 11, 13, 20 and 3, ending back at node 2 where he started.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.MoveCommand
import action.MoveCommand.MoveType.MOVE
import app.math.Vector2
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor

class GrandpaWalkAroundHouse(controller: VillageActorController, actor: SpineLandscapeActor) :
    UmbrellaActor("grandpa_walk_around_house", controller, actor, 0) {
    init {
        setInertiaMode(InertiaMode.NO_INERTIA)
        setFreeRoam(true)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        playUmbrellaAnimation()
    }

    override fun onStarted() {
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)
        queueByClass(HandHeadActor.TurnAction::class, 0)
        val p: Vector2 = navGraph.getNode(2).position()
        actor.setWorldX(p.values[0])
        actor.setWorldZ(p.values[1])
        super.onStarted()
    }

    override fun onInit() {
        queueByClass(MoveCommand::class, 9, MOVE)
        queueByClass(MoveCommand::class, 12, MOVE)
        queueByClass(MoveCommand::class, 14, MOVE)
        queueByClass(MoveCommand::class, 15, MOVE)
        queueByClass(MoveCommand::class, 10, MOVE)
        queueByClass(MoveCommand::class, 11, MOVE)
        queueByClass(MoveCommand::class, 13, MOVE)
        queueByClass(MoveCommand::class, 20, MOVE)
        queueByClass(MoveCommand::class, 3, MOVE)
        queueByClass(MoveCommand::class, 2, MOVE)
    }

    companion object {
    }
}
