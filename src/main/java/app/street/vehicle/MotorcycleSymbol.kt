package app.street.vehicle

import street.StreetLife

/** A motorcycle: one light, no body colour. */
class MotorcycleSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "MotorcycleSymbol") {
    init {
        height = 120f
        scale = 9f
        setHeadlightRelative(45f, -30f)
        honkSyllables = arrayOf("moto_revv-01")
    }
}
