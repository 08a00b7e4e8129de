package traffic

import app.street.vehicle.CarSymbol
import app.street.vehicle.VanSymbol
import app.street.vehicle.VehicleSymbol
import street.StreetLife

/** Makes the vehicles that take a street; the street is busy from BUSY_COUNT vehicles on. */
abstract class SceneSet(protected val welriVex: StreetLife) {
    /** A new vehicle, ready for the road. */
    abstract fun createScene(): VehicleSymbol

    fun isBusy(): Boolean = welriVex.symbols.count { it is VehicleSymbol } >= BUSY_COUNT

    /** The street's everyday vehicle. */
    protected fun createPrimary(): VehicleSymbol = CarSymbol(welriVex)

    protected fun createSecondary(): VehicleSymbol = VanSymbol(welriVex)

    companion object {
        const val BUSY_COUNT = 3
    }
}
