package app.actor

import parts.GroundItem

/** The second hill; unlike the hills after it, it is not static. */
class HillTwo(distance: Float) : GroundItem("hill2", distance)
