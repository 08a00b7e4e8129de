/*
 * Registers house1's windows with the parent's window factory: two plain windows and a lit window
 * "w3". The house's door hangs on "w3" and uses delay 120 and count 2.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import app.math.Vector2

class House1Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    override fun configureLandscape() {
        val factory = requireParent().windowFactory
        factory.addWindow("w1")
        factory.addWindow("w2")
        val window = factory.addLitWindow("w3")
        door = Door(window)
        door.doorOpenNodePath = "door_open-02"
        door.doorCloseNodePath = "door_close-02"
        // Coordinates are in unscaled vector units multiplied by vectorScale. With vectorScale 0.5
        // the door sits at (51, 576).
        door.setPosition(Vector2(vectorScale * 102f, vectorScale * 1152f))
        door.type = 8
        door.settings.setDelay(120f)
        door.settings.setCount(2)
        window.addDoor(door)
    }
}
