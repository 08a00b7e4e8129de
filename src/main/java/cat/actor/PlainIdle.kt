/*
 * Stationary cat script that keeps its character after finishing and queues no commands.
 */
package cat.actor

import actor2.SpineLandscapeActor

class PlainIdle(actor: SpineLandscapeActor): CatActor(actor)
{

    init {
        setStationary(true)
        setDisappearOnFinish(false)
    }

    override fun doStart() {
        super.doStart()

    }

    override fun onInit() {

    }


}
