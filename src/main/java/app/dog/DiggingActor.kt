/*
 * Shows the dog at location 1, using its first value as world x and its second as world z. Each
 * init queues the looping digging animation followed by a random delay of 0 to 999.
 */
package app.dog

import action.DelayAction
import action.PlayAnimationCommand
import actor2.SpineLandscapeActor
import kotlin.random.Random

class DiggingActor(actor: SpineLandscapeActor) : DogActor(actor) {

    override fun onInit() {

        addActionOf(PlayAnimationCommand::class, "idle/digs", true)
        addActionOf(DelayAction::class, Random.nextInt(1000))

    }

    override fun onStart() {
        super.onStart()
        val location = getLocations().getById(1).getPosition()
        view.setWorldX(location.getValues().get(0))
        view.setWorldZ(location.getValues().get(1))
        view.setVisible(true)

    }
}
