package app.actor

import parts.GroundItem

/** The farthest hill; unlike the hills after it, it is not static. */
class HillOne(distance: Float) : GroundItem("hill1", distance)
