package app.street.vehicle

import street.StreetLife

/** A pickup; a loaded one shows its load (the child named load). */
class PickupSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "PickupSymbol") {
    var loaded = false

    init {
        height = 175f
        scale = 13f
        setHeadlightRelative(84f, -30f)
        myColor = 0x8b4513
    }

    override fun updateVisibility() {
        container.getChildByName("load")?.visible = loaded
    }
}
