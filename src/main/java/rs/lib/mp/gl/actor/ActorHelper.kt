package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** Helpers for the actors of a scene. */
object ActorHelper {
    /**
     * Puts the depth-sorted actors of the container in drawing order, farthest first, once they
     * were all added (e.g. when the part that holds them is attached). Each actor goes just before
     * the first nearer one; the passes end when none moves, and then every actor stands behind
     * all the nearer ones.
     */
    fun initActors(container: Container) {
        val actors = container.children.filterIsInstance<LandscapeActor>().filter { it.isZOrderUpdateEnabled }
        for (pass in actors.indices) {
            var moved = false
            for (actor in actors) {
                val index = container.children.indexOf(actor)
                actor.updateZOrder()
                if (container.children.indexOf(actor) != index) moved = true
            }
            if (!moved) return
        }
    }
}
