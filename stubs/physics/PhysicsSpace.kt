// Stand-in for the native 2D physics engine (not the real engine): a landscape's space in the
// world. Each tick of the landscape's ticker steps it, then the actors it moves take their
// bodies' places.
package physics

import rs.core.event.EventListener

class PhysicsSpace(private val ticker: time.Ticker) {
    private val handle = PhysicsPlayController.getEngine().getWorld().createSpace()
    private val listeners = ArrayList<() -> Unit>()
    private val tick = EventListener<Long> { step(it / 1000f) }

    init {
        ticker.onTick.add(tick)
    }

    fun getHandle(): Long = handle

    /** Called after each step. */
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun step(dt: Float) {
        PhysicsPlayController.getEngine().getWorld().step(handle, dt)
        for (l in ArrayList(listeners)) l()
    }
}
