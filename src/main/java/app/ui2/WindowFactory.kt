package app.ui2

import rs.lib.mp.pixi.Container

/**
 * Makes the windows of a building from the children of its sprite with the windows' names. A lit
 * window has its light on; a plain one is dark.
 */
class WindowFactory(private val building: Building) {
    val windows = ArrayList<Window>()

    fun addWindow(name: String): Window = add(name, false)

    fun addLitWindow(name: String): Window = add(name, true)

    private fun add(name: String, lit: Boolean): Window {
        val window = Window(name, (building.sprite as? Container)?.getChildByName(name), lit)
        windows.add(window)
        return window
    }
}
