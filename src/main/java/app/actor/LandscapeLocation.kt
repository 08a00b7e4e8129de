package app.actor

import app.location.LocationController
import app.location.LocationInfo
import components.AppComponents
import java.util.WeakHashMap
import yo.lib.mp.gl.landscape.context.AppContext

private val controllers = WeakHashMap<AppContext, LocationController>()

/**
 * The location whose weather the context's landscapes show: the window's, else one controller for
 * each context.
 */
fun AppContext.location(): LocationController =
    model.location ?: controllers.getOrPut(this) { LocationController(AppComponents.locationManager, "landscape") }

private const val RUSSIA_ID = "2017370"

/** Geonames ids of the CIS countries other than Russia. */
private val cisCountryIds = setOf(
    "630336", "690791", "1522867", "1527747", "1220409", "1512440", "174982", "587116", "617790",
    "1218197", "614540"
)

/** A location in no country, e.g. at sea. */
val LocationInfo.isNonRegional: Boolean
    get() = getCountryId().isEmpty()

/** A location in Russia, whose art the village shows whatever the other rules say. */
val LocationInfo.isOverride: Boolean
    get() = getCountryId() == RUSSIA_ID

val LocationInfo.isCis: Boolean
    get() = getCountryId() in cisCountryIds
