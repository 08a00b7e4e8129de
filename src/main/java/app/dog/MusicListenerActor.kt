/*
 * While the "music_play" state is set, each init queues a random delay of 0 to 5000, with both
 * ends possible through IntRange, and then HowlCommand(0). Otherwise it queues EndAction.
 */
package app.dog

import action.DelayAction
import action.EndAction
import actor2.SpineLandscapeActor
import kotlin.random.nextInt

class MusicListenerActor(actor: SpineLandscapeActor) : DogActor(actor) {
    init {
        setDisappearOnFinish(false)
    }

    override fun  onInit() {
        if (getEventBus().hasState("music_play")) {
            addAction(DelayAction(getRandom().nextInt(IntRange(0, 5000))))
            addAction(HowlCommand(0))
        } else {
            addAction(EndAction())
        }
    }
}
