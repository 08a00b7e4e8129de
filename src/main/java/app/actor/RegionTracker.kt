/*
 * Keeps the current region, worked out from the main location info, and fires changed only when it
 * differs from the last value. init must run first: it subscribes to location changes and computes
 * the starting region. dispose removes that subscription.
 */
package app.actor

import app.location.LocationController
import app.location.LocationDelta2
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventSignal
import geometry.DebugFlags
import units.UnitSystems

class RegionTracker(private val landscape: SeasonalLandscape) {
    enum class Region {
        RUSSIA,
        CIS,
        WEST;
    }

    var region: Region = Region.RUSSIA
        private set
    val changed = EventSignal()

    val location: LocationController
        get() = landscape.context.location()

    fun dispose() {
        location.changeEvent.remove(::onLocationChange)
    }

    private fun onLocationChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationDelta2
        // Only an id change or a selection change can alter the region, so other location deltas
        // are ignored.
        if (!delta.idChanged && !delta.selectionChanged) return
        updateRegion()
    }

    private fun changeRegion(r: Region) {
        if (region == r) return
        region = r

        changed.dispatch(this)
    }

    private fun updateRegion() {
        val info = location.requireMainInfo()
        changeRegion(
            when {
                info.isNonRegional || info.isOverride -> Region.RUSSIA
                DebugFlags.regionDetection && UnitSystems.get().country == "russia" -> Region.RUSSIA
                info.isCis -> Region.CIS
                else -> Region.WEST
            }
        )
    }

    fun init() {
        location.changeEvent.listen(::onLocationChange)
        updateRegion()
    }
}
