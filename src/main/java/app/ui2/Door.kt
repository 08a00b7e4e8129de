package app.ui2

import app.math.Vector2

/**
 * A door beside a window of a building: the names of its open and closed nodes, its place in the
 * building (view units), its kind, and how long and how often it stays open ([settings]).
 */
class Door(val window: Window) {
    var doorOpenNodePath: String? = null
    var doorCloseNodePath: String? = null
    var type = 0
    val settings = DoorSettings()

    private var positionValue = Vector2()

    val position: Vector2
        get() = positionValue

    fun setPosition(value: Vector2) {
        positionValue = value
    }
}
