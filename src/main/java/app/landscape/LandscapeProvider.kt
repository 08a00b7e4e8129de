package app.landscape

import app.landscape.download.Landscape
import app.landscape.download.LandscapeBuilderRegistry
import app.actor.SeasonalLandscape
import app.street.StationLandscape
import ocean.scene.OceanLandscape
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The native landscapes that the app can build, by id. Each landscape kind registers its builder
 * here; a window's landscape context gets them all before its first landscape is made.
 */
object LandscapeProvider {
    private val builders = LinkedHashMap<String, () -> Landscape>()

    init {
        register(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC) { SeasonalLandscape() }
        register(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE) { SeasonalLandscape() }
        register(NativeLandscapeIds.ID_LANDSCAPE_STATION) { StationLandscape() }
        register(NativeLandscapeIds.ID_LANDSCAPE_OCEAN) { OceanLandscape() }
    }

    fun register(landscapeId: String, builder: () -> Landscape) {
        builders[landscapeId] = builder
    }

    /** A new landscape of the id, or null when no native landscape has that id. */
    fun create(landscapeId: String): Landscape? = builders[landscapeId]?.invoke()

    fun registerAll(registry: LandscapeBuilderRegistry) {
        for ((id, builder) in builders) registry.registerBuilder(id, builder)
    }
}
