/*
 * Sets up the first house plot around an EventBox house, with a bench whose scaled bounds sit left
 * of zero and an AlertButton that links street, bench, door and gate. The controllers are created
 * only after the scene objects they reference exist.
 */
package app.level

import app.landscape.download.LandscapeComponent
import decoration.Decoration
import geometry.FloatRange
import interactive.UiSchemeController
import street.CommentListLoader
import street.Street
import street.StreetLife

/**
 * Builds one house plot: populateScene creates the scene objects, then setUpControllers wires them
 * into welriVex. street is lateinit and must be set before setUpControllers runs.
 */
class FirstHouseArea(
    private val welriVex: StreetLife
) : LandscapeComponent(null) {

    val house = EventBox("first_line_house_0", 245f)
    lateinit var bench: UiSchemeController
    lateinit var street: Street
    lateinit var gateLocation: FirstGateLocation
    lateinit var doorLocation: CommentListLoader
    lateinit var menController: AlertButton

    override fun populateScene() {
        add(house)
        house.layout = viewport

        // Captured so the with/apply blocks below use this area's scale, not the child's.
        val scale = this.scale

        bench = UiSchemeController(
            "bench2",
            245f,
            2
        )
        with(bench) {
            width = 930.0968f * scale
            // x copies the already scaled width, so both equal 930.0968 * scale.
            x = width
            height = 1101f * scale
            // At scale 1 the range is -152 to -132, twenty units wide.
            bounds = FloatRange(
                -152f * scale,
                -132f * scale
            )
        }
        add(bench)

        add(Decoration("bush4", 245f))
        val bush5 = Decoration("bush5", 245f)
        add(bush5)
        // Positioned after add instead of through apply; it ends at the same 860 * scale as
        // fence12.
        bush5.x = 860f * scale
        add(Decoration("bush6", 245f))
        add(Decoration("flamingo1", 245f))
        add(Decoration("fence12", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("thuya7", 245f))
        add(Decoration("thuya8", 245f))
        add(Decoration("thuya9", 245f))
    }

    override fun setUpControllers() {
        // The gate's init takes the house content's first item and street's bounds, so both must
        // be ready here.
        gateLocation = FirstGateLocation(this, "area0")
        welriVex.registerGate(gateLocation)
        doorLocation = CommentListLoader(welriVex, house.node(), "area0.house.door")
        welriVex.registerDoor(doorLocation)
        welriVex.registerBench(bench)

        // Created after the gate and door because it receives them, and assigned before activate
        // so the gate's createAction can reach it.
        menController = AlertButton(
            street,
            bench,
            doorLocation,
            gateLocation,
            860f * scale
        )
        menController.activate()
    }
}
