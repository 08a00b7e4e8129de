package app.street.vehicle

import street.StreetLife

/** A van; its kind (0, 1 or 2) is the body it shows, the child named van0, van1 or van2. */
class VanSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "VanSymbol") {
    var kind = 0

    init {
        height = 210f
        scale = 15f
        setHeadlightRelative(95f, -40f)
        myColor = 0xf0f0f0
        honkSyllables = arrayOf("horn-03")
    }

    override fun updateVisibility() {
        for (i in 0..2) container.getChildByName("van$i")?.visible = i == kind
    }
}
