package street

/** Where a pedestrian of the street walks to next: the point x along the street. */
open class PedestrianPath(val x: Float)
