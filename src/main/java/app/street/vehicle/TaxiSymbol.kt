/*
 * Configures the taxi symbol. Its onDuty flag switches it between a fixed yellow taxi with a roof
 * light, checkers and driver voice lines, and a plain car with a random palette color. onDuty has
 * to be set before updateVisibility and updateColors run, since both read it.
 */
package app.street.vehicle

import random.RandomUtils
import street.StreetLife as WelriVex
import vi.NameSource

class TaxiSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "TaxiSymbol") {
    var onDuty = false

    init {
        height = 174f
        scale = 12.85f
        setHeadlightRelative(85f, -34f)
        varieties = arrayOf(NameSource.sound(5))
    }

    override fun updateVisibility() {
        if (onDuty) {
            myColor = 0xffc000
            honkSyllables = arrayOf(NameSource.sound(5), "taxi_driver-01",
                    "taxi_driver-02", "taxi_driver-03"
            )
        } else {
            // -1 means no color has been picked yet, so the off-duty color is chosen once and kept
            // on later calls.
            if (myColor == -1) {
                myColor = RandomUtils.randomItem(CopyrightBar.taxiColors())
            }
        }
    }

    override fun updateColors() {
        super.updateColors()

        val taxiLight = container.getChildByName("taxi_light")
        taxiLight.visible = onDuty
        // The roof light and the checkers are tinted only while on duty, when they are shown.
        if (taxiLight.visible) {
            taxiLight.colorTransform = bodyColorTransform
        }

        val checkers = container.getChildByName("checkers")
        checkers.visible = onDuty

        if (checkers.visible) {
            checkers.colorTransform = lightColor
        }
    }
}
