/*
 * Registers house2's windows: plain "w1" and lit "w2". The door is built on "w2" with the "-01"
 * open and close nodes, delay 180 and count 1.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import app.math.Vector2

class House2Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    override fun configureLandscape() {
        val factory = requireParent().windowFactory
        factory.addWindow("w1")
        val window = factory.addLitWindow("w2")
        door = Door(window)
        door.doorOpenNodePath = "door_open-01"
        door.doorCloseNodePath = "door_close-01"
        // Unscaled position (236, 1156), scaled by vectorScale like the other houses' doors.
        door.setPosition(Vector2(vectorScale * 236f, vectorScale * 1156f))
        door.type = 8
        door.settings.setDelay(180f)
        door.settings.setCount(1)
        window.addDoor(door)
    }
}
