/*
 * House8 registers six lit windows, "w1" through "w6". The door hangs on "w5", registered before
 * "w6".
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import app.math.Vector2

class House8Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    override fun configureLandscape() {
        val f = requireParent().windowFactory
        f.addLitWindow("w1")
        f.addLitWindow("w2")
        f.addLitWindow("w3")
        f.addLitWindow("w4")
        val w5 = f.addLitWindow("w5")

        door = Door(w5)
        door.doorOpenNodePath = "door_open-01"
        door.doorCloseNodePath = "door_close-01"
        // Unscaled position (1372, 1157) times vectorScale. This is the largest x among the doors
        // shown here.
        door.setPosition(Vector2(vectorScale * 1372f, vectorScale * 1157f))
        door.type = 8
        door.settings.setDelay(120f)
        door.settings.setCount(2)
        w5.addDoor(door)

        f.addLitWindow("w6")
    }
}
