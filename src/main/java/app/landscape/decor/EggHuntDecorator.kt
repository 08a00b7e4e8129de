/*
 * Inserts two egg actors, eggs 11 and 12 of the landscape's egg hunt model, into named containers
 * of the landscape on validate. Each egg goes at the list position of a sibling found by name
 * hash: the shadow inside welriVex and second_line_house_2 inside secondLine. Both eggs share the
 * same scale and distance. truncate leaves the eggs in place.
 */
package app.landscape.decor

import app.landscape.download.LandscapeComponent
import egghunt.EggActor
import rs.lib.mp.pixi.Container as DisplayObjectContainer
import util.PathUtils

class EggHuntDecorator : LandscapeComponent() {
    override fun validate() {
        val eggHuntModel = getLandscapeModel().eggHunt

        val scale = getVectorScale()

        // Assumes the landscape has a "welriVex" container; otherwise the cast throws.
        val welriVex = getContainer().getChildByName("welriVex") as DisplayObjectContainer
        val shadowHash = PathUtils.hash("shadow")
        val shadow = welriVex.getChildren().firstOrNull {
            it.getNameHash() == shadowHash
        }
        // addChildAt at this index puts the egg where the shadow was, moving the shadow one place
        // later in the child list.
        val visibleIndex = welriVex.getChildren().indexOf(shadow)

        val eggData = eggHuntModel.getEgg(11)
        val egg = EggActor(eggData, getLandscapeView())
        // Coordinates are in unscaled landscape units and placed relative to welriVex, even for
        // the second egg.
        egg.placeAt(welriVex, 870.35f, 578.699951f)
        // For example, vector scale 2 gives 1.3; the second egg reuses this value.
        val eggScale = 0.65f * scale
        egg.setScale(eggScale)
        egg.setRotation(-kotlin.math.PI.toFloat() / 2)
        egg.setDistanceMeters(245f)
        welriVex.addChildAt(egg, visibleIndex)

        val secondLine = getContainer().getChildByName("secondLine") as DisplayObjectContainer
        val houseHash = PathUtils.hash("second_line_house_2")
        val match = secondLine.getChildren().firstOrNull {
            it.getNameHash() == houseHash
        }
        val indexSecondLine = secondLine.getChildren().indexOf(match)
        val eggData2 = eggHuntModel.getEgg(12)
        val egg2 = EggActor(eggData2, getLandscapeView())
        egg2.setName("egg2")
        egg2.placeAt(welriVex, 685.150024f, 426.40002f)
        egg2.setScale(eggScale)
        egg2.setDistanceMeters(245f)
        secondLine.addChildAt(egg2, indexSecondLine)
    }

    override fun truncate() {
    }

}
