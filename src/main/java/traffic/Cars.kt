package traffic

import app.landscape.download.LandscapeComponent
import app.street.vehicle.VehicleSymbol
import geometry.FloatRange
import rs.core.event.EventListener
import street.StreetLife
import welrivex.WelriVexSceneSet

/**
 * The traffic of the landscape's street life: after a gap picked from intervalRange (frames) a
 * vehicle of the scene set enters at one end of the first street and drives to the other in a
 * trip picked from durationRange (frames), shorter for faster vehicles. At most maxCount vehicles
 * drive at once; a vehicle leaves the street at the end of its trip.
 */
class Cars : LandscapeComponent("cars") {
    var intervalRange = FloatRange(100f, 400f)
    var durationRange = FloatRange(500f, 1500f)
    var maxCount = 4
    var sceneSet: SceneSet? = null
    var streetLife: StreetLife? = null
        private set
    private var gapMs = 0f
    private val vehicles = ArrayList<VehicleSymbol>()
    private val tickListener = EventListener<Long> { tick(it) }

    val count: Int
        get() = vehicles.size

    /** Drives the traffic of this street life. */
    fun attachStreet(value: StreetLife) {
        streetLife = value
        sceneSet = WelriVexSceneSet(value)
        gapMs = intervalRange.random * FRAME_MS
    }

    override fun doAttach() {
        if (streetLife == null) findStreetLife(landscapeView?.parts)?.let { attachStreet(it) }
        landscape?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doDetach() {
        landscape?.renderer?.ticker?.onTick?.remove(tickListener)
    }

    private fun findStreetLife(part: LandscapeComponent?): StreetLife? {
        if (part == null) return null
        if (part is StreetLife) return part
        for (child in part.children) findStreetLife(child)?.let { return it }
        return null
    }

    /** Moves the traffic on by deltaMs: ends finished trips and lets a new vehicle in when due. */
    fun tick(deltaMs: Long) {
        val life = streetLife ?: return
        for (vehicle in ArrayList(vehicles)) {
            if (vehicle.moveState == VehicleSymbol.MOVE_FINISHED) {
                vehicles.remove(vehicle)
                life.removeSymbol(vehicle)
            }
        }
        gapMs -= deltaMs
        if (gapMs > 0) return
        gapMs = intervalRange.random * FRAME_MS
        if (vehicles.size >= maxCount) return
        val street = life.streets.firstOrNull() ?: return
        val vehicle = sceneSet?.createScene() ?: return
        val margin = vehicle.width.coerceAtLeast(vehicle.height)
        val toRight = Math.random() < 0.5
        val from = if (toRight) street.left - margin else street.right + margin
        val to = if (toRight) street.right + margin else street.left - margin
        vehicle.y = street.y
        vehicle.scaleX = if (toRight) 1f else -1f
        vehicle.startMove(from, to, durationRange.random * FRAME_MS / vehicle.speed)
        vehicles.add(vehicle)
        life.addSymbol(vehicle)
    }

    override fun doDispose() {
        val life = streetLife
        for (vehicle in vehicles) life?.removeSymbol(vehicle)
        vehicles.clear()
    }

    companion object {
        private const val FRAME_MS = 16f
    }
}
