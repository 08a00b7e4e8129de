/*
 * Sets up a truck's size, headlight, body colour and single low horn.
 */
package app.street.vehicle

import street.StreetLife

/** A truck; it honks low. */
class TruckSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "TruckSymbol") {
    init {
        height = 300f
        scale = 20f
        setHeadlightRelative(150f, -60f)
        // Gives a beam scale of 0.45 by 0.3.
        setHeadlightPreferences(45f, 30f)
        myColor = 0x556b2f
        honkSyllables = arrayOf("truck_horn-01")
    }
}
