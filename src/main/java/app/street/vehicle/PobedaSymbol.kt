/*
 * Configures the Pobeda vehicle symbol with its height, headlight offset, a random color from its
 * palette and one sound variety.
 */
package app.street.vehicle

import random.RandomUtils
import street.StreetLife as WelriVex
import vi.NameSource

class PobedaSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "PobedaSymbol") {
    init {
        height = 180f
        setHeadlightRelative(82f, -28f)
        myColor = RandomUtils.randomItem(CopyrightBar.pobedaColors())
        varieties = arrayOf(NameSource.sound(5))
    }
}
