package app.ui2

import rs.lib.mp.pixi.DisplayObject

/** The sprite of a building with the windows that its [windowFactory] has found in it. */
class Building(val sprite: DisplayObject) {
    val windowFactory = WindowFactory(this)
}
