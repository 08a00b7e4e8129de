package app.street

import app.landscape.download.LandscapeComponent
import route.Waypoint
import street.Street
import street.StreetLife
import street.StreetManager
import visit.Spot

/**
 * The life of the station's street: its street, the spots that its pedestrians visit and the
 * waypoints they walk to, the parts that stand on it, and its pedestrians ([PedestrianManager]).
 */
class Controller(name: String) : StreetLife(name) {
    val spots = ArrayList<Spot>()
    val waypoints = ArrayList<Waypoint>()
    var zOrder = Float.NaN
        private set
    private var streetManager: StreetManager? = null

    init {
        streets.add(Street(STREET_LEFT, STREET_RIGHT, STREET_Y))
        for (x in WAYPOINTS) waypoints.add(Waypoint(x))
        spots.add(Spot("bench", 625f))
        spots.add(Spot("shopWindow", 965f))
        streetManager = PedestrianManager(this)
    }

    fun addItem(item: LandscapeComponent) {
        addComponent(item)
    }

    fun setZOrder(value: Float) {
        zOrder = value
    }

    fun getStreetManager(): StreetManager? = streetManager

    /** Clears the street: its vehicles and pedestrians go. */
    fun reset() {
        for (symbol in ArrayList(symbols)) removeSymbol(symbol)
        streetManager?.restart()
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        streetManager?.tick(deltaMs)
    }

    companion object {
        private const val STREET_LEFT = 0f
        private const val STREET_RIGHT = 1500f
        private const val STREET_Y = 1161f
        private val WAYPOINTS = floatArrayOf(102f, 236f, 383f, 820f, 965f, 1219f, 1372f)
    }
}
