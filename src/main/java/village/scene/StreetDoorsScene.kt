package village.scene

import clock.ClockActor
import garland.Garland
import app.math.Vector2
import house.DoorWidget
import house.UiSchemeController
import node.NodeAction
import ornament.CopyrightBar

class StreetDoorsScene(path: String) : UiSchemeController(path, 310f) {
    /**
     * These are assigned only in wireScene, so reading either door before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: DoorWidget
    lateinit var door2: DoorWidget

    init {
        CopyrightBar.addTo(this, 228f, 6f, getContent())

        val garlandStatic = Garland("garlandStatic")
        garlandStatic.setDistance(310f)
        garlandStatic.setMode(2)
        addPart(garlandStatic)

        val garland2 = Garland("garland")
        garland2.setDistance(310f)
        garland2.setMode(4)
        garland2.speed = 0.5f
        addPart(garland2)

        val clock = ClockActor("clock", 310f)
        addPart(clock)
    }

    override fun wireScene() {
        val windows = getScheme().getWindows()
        val na1 = windows.addWindow("w1")
        na1.add(NodeAction(na1, "w2"))

        windows.addWindow("w3")

        windows.addGroup("w4")
        val na5 = windows.addGroup("w5")
        // addToGroup puts w6 under the group returned for w5.
        windows.addToGroup(na5, "w6")


        val na7 = windows.addGroup("w7")
        windows.addToGroup(na7, "w8")
        windows.addToGroup(na7, "w9")
        val na10 = windows.addGroup("w10")

        windows.addToGroup(na10, "w11")

        val na12 = windows.addGroup("w12")
        windows.addToGroup(na12, "w13")

        val na14 = windows.addGroup("w14")
        door1 = DoorWidget(na14, "door1")
        val door = door1
        door.openSound = "door_open-02"
        door.closeSound = "door_close-01"
        // Both doors sit at y 1030, and their x values of 552 and 594 are 42 apart before
        // getVectorScale is applied.
        door.setPosition(Vector2(552 * getVectorScale(), 1030 * getVectorScale()))
        door.zIndex = 8
        door.options().setMode(2)
        na14.add(door)

        door2 = DoorWidget(na14, "door2")
        val otherDoor = door2
        otherDoor.openSound = "door_open-02"
        otherDoor.closeSound = "door_close-01"

        otherDoor.setPosition(Vector2(594 * getVectorScale(), 1030 * getVectorScale()))
        otherDoor.zIndex = 4
        // Only door2 sets a range, 120; door1 keeps whatever options() starts with.
        otherDoor.options().setRange(120f)
        otherDoor.options().setMode(2)
        na14.add(otherDoor)

        val na15 = windows.addGroup("w15")
        windows.addToGroup(na15, "w16")
    }
}
