/*
 * Builds the third house plot around a Controller house. populateScene adds it along with a scaled
 * lounge bench, a postbox, grill, pool, thuyas and fences. setUpControllers creates the gate and
 * door locations, registers them and the bench with welriVex, and activates an AlertButton. Both
 * house and street are lateinit and read by the gate's constructor, so populateScene and the
 * street assignment must come before setUpControllers.
 */
package app.level

import app.landscape.download.LandscapeComponent
import decoration.Decoration
import geometry.FloatRange
import interactive.UiSchemeController
import street.CommentListLoader
import street.Street
import street.StreetLife

class ThirdHouseArea(
    private val welriVex: StreetLife
) : LandscapeComponent(null) {

    lateinit var house: Controller
    lateinit var bench: UiSchemeController
    lateinit var street: Street
    lateinit var gateLocation: ThirdGateLocation
    lateinit var doorLocation: CommentListLoader
    lateinit var menController: AlertButton

    override fun populateScene() {
        house = Controller("first_line_house_3", 245f)
        add(house)
        house.layout = viewport

        // Captured so the with/apply blocks below use this area's scale, not the child's.
        val scale = this.scale

        bench = UiSchemeController(
            "loungePlace",
            245f,
            2
        )
        with(bench) {
            width = 929.0968f * scale
            x = width
            height = 1106f * scale
            // At scale 1 the range is 844 to 873, twenty-nine units wide.
            bounds = FloatRange(
                844f * scale,
                873f * scale
            )
        }
        add(bench)

        add(Decoration("bush2", 245f))
        // Left at its default x, unlike the repositioned fences below.
        add(DebugPanelController("postbox", 245f))
        add(Decoration("grill", 245f))
        add(Decoration("pool", 245f))
        add(Decoration("thuya4", 245f))
        add(Decoration("thuya5", 245f))
        add(Decoration("thuya6", 245f))
        add(Decoration("fence6", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("fence7", 245f).apply {
            x = 974f * scale
        })
        add(Decoration("fence8", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("fence9", 245f))
    }

    override fun setUpControllers() {
        gateLocation = ThirdGateLocation(this, "area3")
        welriVex.registerGate(gateLocation)
        doorLocation = CommentListLoader(welriVex, house.node(), "area3.house.door")
        welriVex.registerDoor(doorLocation)

        welriVex.registerBench(bench)

        // Here activate runs inside apply before the assignment completes, so nothing it triggers
        // may reach menController through the gate's createAction.
        menController = AlertButton(
            street,
            bench,
            doorLocation,
            gateLocation,
            860f * scale
        ).apply { activate() }
    }
}
