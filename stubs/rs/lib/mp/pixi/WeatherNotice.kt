// Stand-in for the renderer (not the real engine): loads the display tree of a UI folder. No art
// is read; the tree is one empty container named after the folder.
package rs.lib.mp.pixi

import rs.core.task.Task2

open class WeatherNotice(val renderer: Renderer, val path: String, var quality: Int) : Task2() {
    var content: DisplayObject? = null
        private set

    override fun doStart() {
        content = Container().also { it.name = path }
        done()
    }
}
