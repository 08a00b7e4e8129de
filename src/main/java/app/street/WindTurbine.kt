package app.street

import parts.LandscapePart
import rs.core.event.EventListener

/**
 * A wind turbine at a distance: its rotor (the child "rotor" of its art) turns with the wind of
 * the weather shown while the landscape plays, one turn a second at 10 m/s.
 */
class WindTurbine(name: String, distance: Float) : LandscapePart(name, null) {
    private val tickListener = EventListener<Long> { tick(it) }

    init {
        this.distance = distance
    }

    private fun tick(deltaMs: Long) {
        val context = landscapeContext ?: return
        val wind = context.windSpeed
        if (wind.isNaN() || wind <= 0f) return
        val rotor = (dob as? rs.lib.mp.pixi.Container)?.getChildByName("rotor") ?: dob ?: return
        rotor.rotation += (2 * Math.PI).toFloat() * (wind / 10f) * deltaMs / 1000f
    }

    override fun doAttach() {
        super.doAttach()
        landscape?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doDetach() {
        landscape?.renderer?.ticker?.onTick?.remove(tickListener)
        super.doDetach()
    }
}
