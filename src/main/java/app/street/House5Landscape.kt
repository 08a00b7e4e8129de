/*
 * House5 registers four windows, lit "w1" to "w3" and plain "w4". The door goes on "w2", and a
 * chimney is attached when construction begins unless effects are disabled.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import geometry.DebugFlags
import app.math.Vector2
import parts.Chimney

class House5Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    /**
     * Same chimney guard as house4, with 100f in place of 30f as the first value.
     */
    init {
        if (!DebugFlags.disableEffects) {
            Chimney.attach(this, 100f, 5f, scale)
        }
    }

    override fun configureLandscape() {
        val f = requireParent().windowFactory
        f.addLitWindow("w1")

        // The door is attached to the second window, so it is created between the other window
        // registrations.
        val w2 = f.addLitWindow("w2")
        door = Door(w2)
        door.doorOpenNodePath = "door_open-01"
        door.doorCloseNodePath = "door_close-01"
        door.setPosition(Vector2(vectorScale * 965f, vectorScale * 1132f))
        door.type = 8
        door.settings.setDelay(120f)
        door.settings.setCount(2)
        w2.addDoor(door)

        // The remaining windows are registered after the door is wired to "w2".
        f.addLitWindow("w3")
        f.addWindow("w4")
    }
}
