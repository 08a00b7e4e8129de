/*
 * Builds the second house plot. populateScene creates the HouseTwo, a scaled bench, fences and a
 * shadow. setUpControllers then creates the gate and door locations, registers them and the bench
 * with welriVex, and activates an AlertButton over them. house is lateinit here, so
 * setUpControllers, and the gate it builds, fail if populateScene has not run, and street must
 * likewise be assigned first.
 */
package app.level

import app.landscape.download.LandscapeComponent
import decoration.Decoration
import decoration.Shadow
import geometry.FloatRange
import interactive.UiSchemeController
import street.CommentListLoader
import street.Street
import street.StreetLife

class SecondHouseArea(
    private val welriVex: StreetLife
) : LandscapeComponent(null) {

    lateinit var house: HouseTwo
    lateinit var bench: UiSchemeController
    lateinit var street: Street
    lateinit var gateLocation: SecondGateLocation
    lateinit var doorLocation: CommentListLoader
    lateinit var menController: AlertButton

    override fun populateScene() {
        // Captured so the with/apply blocks below use this area's scale, not the child's.
        val scale = this.scale

        house = HouseTwo("first_line_house_2", 245f)
        add(house)
        house.layout = viewport

        bench = UiSchemeController(
            "bench1",
            245f,
            2
        )
        with(bench) {
            width = 930.0968f * scale
            x = width
            height = 1101f * scale
            // At scale 1 the bench range is 170 to 190, twenty units wide.
            bounds = FloatRange(
                170f * scale,
                190f * scale
            )
        }
        add(bench)


        add(Decoration("fence2", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("fence3", 245f).apply {
            x = 860f * scale
        })
        add(Decoration("fence4", 245f).apply {
            // fence4 sits at 974 * scale, further right than the fences at 860 * scale.
            x = 974f * scale
        })
        add(Decoration("fence5", 245f))

        add(Shadow("shadow", 245f).apply {
            x = 852f * scale
        })
    }

    override fun setUpControllers() {
        gateLocation = SecondGateLocation(this, "area2")
        welriVex.registerGate(gateLocation)
        doorLocation = CommentListLoader(welriVex, house.node(), "area2.house.door")
        welriVex.registerDoor(doorLocation)

        welriVex.registerBench(bench)

        menController = AlertButton(
            street,
            bench,
            doorLocation,
            gateLocation,
            860f * scale
        )
        // Called after the assignment above, so menController is already set while activation
        // runs.
        menController.activate()
    }

}
