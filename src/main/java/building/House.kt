package building

import parts.SpritePart

/**
 * The house of a landscape, the sprite named "house" standing at [distance] from the viewer; y and
 * z place it in the scene. Its door is open or shut.
 */
class House(distance: Float) : SpritePart("house", distance) {
    var z = Float.NaN

    val doorState = DoorState()

    class DoorState {
        var isOpen = false
            private set

        fun setOpen(value: Boolean) {
            isOpen = value
        }
    }
}
