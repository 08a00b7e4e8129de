package app.ui2

import rs.lib.mp.pixi.DisplayObject

/** A window of a building: its sprite (null where the building has none of that name), lit or dark, and the doors that belong to it. */
class Window(val name: String, val sprite: DisplayObject?, val isLit: Boolean) {
    val doors = ArrayList<Door>()

    fun addDoor(door: Door) {
        require(door.window === this) { "door of another window" }
        doors.add(door)
    }
}
