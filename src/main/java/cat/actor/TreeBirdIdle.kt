/*
 * Poses a stationary cat 120 units left of nav node 8, facing direction 2, then plays the tree
 * bird animation on track 0, starting 120 / 30 = 4 seconds in.
 */
package cat.actor

import actor2.SpineLandscapeActor

class TreeBirdIdle(actor: SpineLandscapeActor): CatActor(actor) {

    init {
        setStationary(true)
    }
    override fun doStart() {
        super.doStart()
        val spot = this.navGraph.node(8).point()
        this.character.setWorldX(spot.toArray()[0] - 120.0f)
        this.character.setWorldZ(spot.toArray()[1])
        this.character.setDirection(2)
        this.setDirection(2)
        this.applyDirection()
        this.character.setVisible(true)
        // checkNotNull throws if playAnimation returns null.
        val mainTrackEntry = checkNotNull(this.playAnimation(0, "idle/new/tree/tree_up_bird_1a", false, false))
        mainTrackEntry.setTrackTime(120 / 30f)
    }

    override fun onInit() {
    }
}
