package route

import street.PedestrianPath

/** A point of the street that pedestrians walk to. */
class Waypoint(val x: Float) {
    fun getPosition(): PedestrianPath = PedestrianPath(x)
}
