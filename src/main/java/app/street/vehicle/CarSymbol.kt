/*
 * Sets up a plain car: its size, scale and headlight place, a random body colour and two horn
 * sounds.
 */
package app.street.vehicle

import random.RandomUtils
import street.StreetLife

/** A plain car in one of the common colours. */
class CarSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "CarSymbol") {
    init {
        height = 160f
        scale = 12f
        setHeadlightRelative(78f, -28f)
        // Chosen once per car; prepare() then tints the body with it.
        myColor = RandomUtils.randomItem(colors)
        honkSyllables = arrayOf("horn-01", "horn-02")
    }

    companion object {
        private val colors = intArrayOf(0xc0c0c0, 0x1e90ff, 0x8b0000, 0x2f4f4f, 0xf5f5dc)
    }
}
