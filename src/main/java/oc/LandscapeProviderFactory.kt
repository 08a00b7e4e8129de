package oc

import app.landscape.download.Landscape

/** Makes the landscape with the given id, or null when there is none. */
abstract class LandscapeProviderFactory {
    abstract fun create(landscapeId: String): Landscape?
}
