/*
 * Places the dog at location 24's depth, facing direction 2. It then queues a wait of waitTicks,
 * run mode and a move to location 22, and turns inertia off after the base start.
 */
package app.dog

import action.DelayAction
import action.MoveCommand
import action.SetModeRunAction
import app.math.Vector2
import actor2.SpineLandscapeActor
import app.actor.SpineWalkActor

class BenchApproachActor(actor: SpineLandscapeActor, private val waitTicks: Int) : DogActor(actor) {
    override fun  onInit() {
    }

    override fun onStart() {
        resetTracks()
        val p = Vector2(0f, 0f)

        val location = getLocations().getById(24).getPosition()
        view.setWorldZ(location.getValues().get(1))
        // globalToLocal writes its result into p, turning the global origin into container
        // coordinates, and the dog starts 40 units left of that x.
        val sp = getContainer().globalToLocal(p, p)
        view.setScreenX(sp.getValues()[0] - 40)
        setDirection(2)
        initWalk()
        addActionOf(DelayAction::class, waitTicks)
        addActionOf(SetModeRunAction::class)
        addActionOf(MoveCommand::class, 22, MoveCommand.MoveType.MOVE)
        super.onStart()
        setInertiaMode(SpineWalkActor.InertiaMode.NO_INERTIA)
        view.setVisible(true)
    }
}
