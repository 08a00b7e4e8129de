/*
 * House4 registers three lit windows and places its door on "w3". It attaches a chimney when
 * construction begins, unless effects are disabled.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import geometry.DebugFlags
import app.math.Vector2
import parts.Chimney

class House4Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door

    /**
     * The chimney is attached in init, before configureLandscape runs. It is skipped entirely when
     * DebugFlags.disableEffects is set.
     */
    init {
        if (!DebugFlags.disableEffects) {
            Chimney.attach(this, 30f, 5f, scale)
        }
    }

    override fun configureLandscape() {
        val f = requireParent().windowFactory
        f.addLitWindow("w1")
        f.addLitWindow("w2")
        val window = f.addLitWindow("w3")
        door = Door(window)
        door.doorOpenNodePath = "door_open-02"
        door.doorCloseNodePath = "door_close-02"
        // Unscaled position (820, 1154) times vectorScale.
        door.setPosition(Vector2(vectorScale * 820f, vectorScale * 1154f))
        door.type = 8
        door.settings.setDelay(120f)
        door.settings.setCount(1)
        window.addDoor(door)
    }
}
