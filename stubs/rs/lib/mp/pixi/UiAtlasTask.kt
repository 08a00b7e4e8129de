// Stand-in for the renderer (not the real engine): loads the UI texture atlas of a dpi. No art is
// read; the atlas is an empty one.
package rs.lib.mp.pixi

import rs.core.task.Task2

class UiAtlasTask(val renderer: Renderer, val path: String, val scale: Float) : Task2() {
    var atlas: TextureAtlas? = null
        private set

    fun requireAtlas(): TextureAtlas = checkNotNull(atlas) { "atlas is null, path=$path" }

    override fun doStart() {
        atlas = TextureAtlas()
        done()
    }

    companion object {
        /** The dpi id of the atlas for this display. */
        fun selectDpiIndex(): Int = DisplayDensity.current()
    }
}
