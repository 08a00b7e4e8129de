/*
 * The root component of a landscape: it attaches to the landscape and gives it a child container
 * named "root" as its display root. resume and pause only set the started flag and call the start
 * or stop hook.
 */
package app.landscape.download

import java.util.ArrayList
import rs.lib.mp.pixi.Container

class LandscapeRoot(
    landscape: Landscape
) : LandscapeComponent() {
    init {
        attachLandscape(landscape)
        val root = Container()
        landscape.addChild(root)
        root.name = "root"
        this.displayRoot = root
    }

    /**
     * Sets started, clears stopping and then calls onStarted(); pause() clears both and calls
     * onStopped().
     */
    public override fun resume() {
        this.started = true
        this.stopping = false
        onStarted()
    }

    public override fun pause() {
        this.started = false
        this.stopping = false
        onStopped()
    }

    override fun stop() {
        // Each child's stop() must take it out of children, or this loop never ends.
        while (children.size != 0) {
            val child = children[0] as LandscapeComponent
            child.stop()
        }
        children = ArrayList()
    }
}
