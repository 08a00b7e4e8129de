/*
 * Places a stationary cat 100 units left of nav node 23 and 300 further along Z, facing direction
 * 1, and queues a single yawn animation.
 */
package cat.actor

import actor2.SpineLandscapeActor
import action.PlayAnimationCommand

class YawnIdle(actor: SpineLandscapeActor): CatActor(actor) {

    init {
        setStationary(true)
    }
    override fun doStart() {
        super.doStart()
        val spot = this.navGraph.node(23).point()
        this.character.setWorldX(spot.toArray()[0] - 100.0f)
        this.character.setWorldZ(spot.toArray()[1] + 300.0f)
        this.character.setDirection(1)
        // Copies the character's direction so script and character agree before applyDirection.
        this.setDirection(this.character.getDirection())
        this.applyDirection()
        this.character.setVisible(true)
    }

    override fun onInit() {
        queueByClass(PlayAnimationCommand::class, "idle/yawns_in_profile", true)
    }
}
