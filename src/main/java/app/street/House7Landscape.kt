/*
 * House7 registers lit "w1" and plain "w2". The door is attached to "w2" with the "-02" nodes,
 * delay 120 and count 2.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import app.math.Vector2

class House7Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    override fun configureLandscape() {
        val factory = requireParent().windowFactory
        factory.addLitWindow("w1")
        val w2 = factory.addWindow("w2")
        door = Door(w2)
        door.doorOpenNodePath = "door_open-02"
        door.doorCloseNodePath = "door_close-02"
        // Unscaled position (1219, 1157) times vectorScale.
        door.setPosition(Vector2(vectorScale * 1219f, vectorScale * 1157f))
        door.type = 8
        door.settings.setDelay(120f)
        door.settings.setCount(2)
        w2.addDoor(door)
    }
}
