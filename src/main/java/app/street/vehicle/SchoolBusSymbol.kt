/*
 * Configures the school bus symbol: it sets the largest height and scale of these vehicles and
 * randomly shows each of seven kid figures in the cabin. It tints the body and the kids that are
 * shown, and plays an applause or ouch sound depending on the outcome.
 */
package app.street.vehicle

import kotlin.random.Random
import street.StreetLife as WelriVex
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Container as DisplayObjectContainer
import vi.NameSource

class SchoolBusSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "SchoolBusSymbol") {

    init {
        height = 386f
        scale = 23.2f
        setScaleBasis(0.1f, 0.1f)
        setHeadlightRelative(178f, -39f)
        setHeadlightPreferences(35f, 25f)

        varieties = arrayOf(NameSource.sound(4))

        //kid[1-7] or not
        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Each of k1 to k7 is shown on its own with chance 0.8, so on average 5.6 kids are shown,
        // and possibly none.
        for (i in 1..7) {
            val child =  kids.getChildByName("k$i")
            child.visible = Random.nextFloat() < 0.8
        }
    }

    override fun applyBodyColor(dob: DisplayObject) {
        val carContainer = dob as DisplayObjectContainer
        val body = carContainer.getChildByName("body")
        body.colorTransform = bodyColorTransform
        //kids
        val cabin = carContainer.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..7) {
            val child = cabin.getChildByName("k$i")
            // Only kids that are shown get the light color. Hidden ones keep whatever transform
            // they had.
            if (child.visible) {
                child.colorTransform = lightColor
            }
        }
        body.colorTransform = bodyColorTransform
    }

    override fun playReaction() {
        // An outcome of 1 plays applause, and any other value plays the ouch sound.
        if (getOutcome() == 1) {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }

    companion object
}
