/*
 * Configures the Rover vehicle symbol with its size, scale, headlight offset, one sound variety
 * and a color from its own two-entry palette.
 */
package app.street.vehicle

import kotlin.random.Random
import street.StreetLife as WelriVex
import vi.NameSource

class RoverSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "RoverSymbol") {
    init {
        height = 166f
        scale = 14.8f
        setHeadlightRelative(77f, -33f)
        // nextFloat is below 1, so the product floors to index 0 or 1: 2 * 0.7 = 1.4 gives 1.
        myColor = colorPalette[(colorPalette.size * Random.nextFloat()).toInt()]
        varieties = arrayOf(NameSource.sound(3))
    }

    companion object {
        private val colorPalette = intArrayOf(0x222222, 0x215421)
    }
}
