/*
 * Builds house3 with two tappable sprites, "cock" and "scissors". Each tap is forwarded to the
 * trainsPart of the enclosing landscape. configureLandscape then adds three windows and puts the
 * door on the unlit "w3". Listeners are kept as fields, so each sprite's onTap holds one fixed
 * instance.
 */
package app.street

import app.ui2.BuildingLandscape
import app.ui2.Door
import app.math.Vector2
import parts.SpritePart
import rs.core.event.EventListener
import rs.lib.mp.pixi.InteractionEvent as PixiEvent
import rs.lib.mp.pixi.Rectangle

class House3Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    lateinit var door: Door
    /**
     * A tap on the cock sprite ends in trainsPart.onCockTap through redrawStation.
     */
    private val cockListener = object: EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            redrawStation()
        }
    }
    private val scissorsListener = object: EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            updateStation()
        }
    }

    /**
     * Precondition: landscape must be a StationLandscape, because the cast is unchecked.
     */
    private fun redrawStation() {
        (landscape as StationLandscape).trainsPart.onCockTap()
    }

    /**
     * Same cast precondition as redrawStation; forwards the scissors tap to
     * trainsPart.onScissorsTap.
     */
    private fun updateStation() {
        (landscape as StationLandscape).trainsPart.onScissorsTap()
    }

    /**
     * super.createChildren runs first, so the sprites are added after the base parts.
     */
    override fun createChildren() {
        super.createChildren()

        val cock = SpritePart("cock", distance)
        cock.interactive = true
        // Square hit area centred on the sprite origin. With vectorScale 2, targetSize is 200 and
        // the rect spans (-100, -100) to (100, 100).
        val targetSize = 100 * vectorScale
        cock.setHitRect(Rectangle(-targetSize/2, -targetSize/2, targetSize, targetSize))
        cock.onTap.add(cockListener)
        addPart(cock)

        // Shares targetSize with the cock, so both sprites get the same hit box.
        val scissors = SpritePart("scissors", distance)
        scissors.interactive = true
        scissors.setHitRect(Rectangle(-targetSize/2, -targetSize/2, targetSize, targetSize))
        scissors.onTap.add(scissorsListener)
        addPart(scissors)
    }

    override fun configureLandscape() {
        val factory = requireParent().windowFactory
        factory.addWindow("w1")
        factory.addLitWindow("w2")
        // Here the door's window comes from addWindow, not addLitWindow, unlike every other house
        // with a door shown here.
        val window = factory.addWindow("w3")
        door = Door(window)
        door.doorOpenNodePath = "door_open-03"
        door.doorCloseNodePath = "door_close-03"
        door.setPosition(Vector2(vectorScale * 383f, vectorScale * 1154f))
        door.type = 8
        door.settings.setDelay(90f)
        door.settings.setCount(1)
        window.addDoor(door)
    }
}
