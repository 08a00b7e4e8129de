/*
 * onStart resets tracks and queues the seat_default animation before the base start. Each init
 * then queues HowlCommand(0) and a random delay of 0 to 999.
 */
package app.dog

import action.DelayAction
import action.PlayAnimationCommand
import actor2.SpineLandscapeActor
import kotlin.random.Random

class SeatIdleActor(actor: SpineLandscapeActor) : DogActor(actor) {

    override fun onInit() {

        addActionOf(HowlCommand::class, 0)
        addActionOf(DelayAction::class, Random.nextInt(1000))

    }

    override fun onStart() {
        resetTracks()
        addActionOf(PlayAnimationCommand::class, "idle/seat_default")
        super.onStart()
    }
}
