/*
 * Assembles the fifth house plot. populateScene adds the house, a bench with scaled size, position
 * and bounds, and several decorations. setUpControllers then builds the gate and door locations,
 * registers them and the bench with welriVex, and activates an AlertButton that links them. The
 * gate reads street and house content in its constructor, so street must be assigned and
 * populateScene must have run before setUpControllers.
 */
package app.level

import app.landscape.download.LandscapeComponent
import decoration.Decoration
import geometry.FloatRange
import interactive.UiSchemeController
import street.CommentListLoader
import street.Street
import street.StreetLife

class FifthHouseArea(
    private val welriVex: StreetLife
) : LandscapeComponent(null) {

    val house = HouseFive("first_line_house_5", 245f)
    lateinit var bench: UiSchemeController
    lateinit var street: Street
    lateinit var gateLocation: FifthGateLocation
    lateinit var doorLocation: CommentListLoader
    lateinit var menController: AlertButton

    override fun populateScene() {
        add(house)
        house.layout = viewport

        // Captured so the with/apply blocks below use this area's scale, not the child's.
        val scale = this.scale

        bench = UiSchemeController(
            "swings",
            245f,
            2
        )
        with(bench) {
            width = 910.0968f * scale
            // x copies the already scaled width, so at scale 1 both are 910.0968.
            x = width
            height = 1118f * scale
            // Sixteen units wide before scaling; at scale 2 it spans 2822 to 2854.
            bounds = FloatRange(
                1411f * scale,
                1427f * scale
            )
        }
        add(bench)

        add(Decoration("bush7", 245f))
        add(Decoration("bush8", 245f))

        add(
            DebugPanelController("postbox2", 245f).apply {
                x = 860f * scale
            }
        )
        add(Decoration("flamingo2", 245f))
        add(Decoration("fence13", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("thuya10", 245f))
        add(Decoration("thuya11", 245f))
        add(Decoration("thuya12", 245f))
        add(Decoration("thuya13", 245f))
    }

    override fun setUpControllers() {
        // Built first because its init reads house and street, and the AlertButton below takes it
        // as an argument.
        gateLocation = FifthGateLocation(this, "area5")
        welriVex.registerGate(gateLocation)
        doorLocation = CommentListLoader(welriVex, house.node(), "area5.house.door")
        welriVex.registerDoor(doorLocation)

        welriVex.registerBench(bench)

        // Assigned before activate is called, so anything activation reaches through the gate's
        // createAction can already read menController.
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
