/*
 * Base scene part that exposes the landscape of a nest, which must be assigned before getLandscape
 * is called.
 */
package app.hud

import app.landscape.download.Landscape
import app.landscape.download.LandscapeNest
import scene.ScenePart

abstract class LandscapeHost : ScenePart() {
    lateinit var landscapeNest: LandscapeNest

    fun getLandscape(): Landscape {
        return landscapeNest.landscape
    }
}
