/*
 * House6 registers plain "w1" and lit "w2" and has no door.
 */
package app.street

import app.ui2.BuildingLandscape

class House6Landscape(path: String, scale: Float) : BuildingLandscape(path, scale) {
    override fun configureLandscape() {
        val f = requireParent().windowFactory
        f.addWindow("w1")
        f.addLitWindow("w2")
    }
}
