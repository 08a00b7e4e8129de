package landscape.ui

import platform.DpiSettings
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas

/**
 * Loads the UI of a window: its texture atlas at the UI's dpi, and the display trees that its
 * children load.
 */
class UiAtlasTask(val renderer: Renderer, val uiDpiSettings: DpiSettings, val dpiSettings: DpiSettings) : CompositeTask() {
    var atlas: TextureAtlas? = null
        private set

    fun atlas(): TextureAtlas? = atlas

    override fun doStart() {
        atlas = TextureAtlas().also { loadImages(it) }
        super.doStart()
    }

    /** Each image of the app's UI folder is a texture of the atlas, named after its file. */
    private fun loadImages(atlas: TextureAtlas) {
        val assets = geometry.ContextHolder.context.assets
        for (file in assets.list(FOLDER).orEmpty()) {
            if (!file.endsWith(".png")) continue
            // The png's header: 8 signature bytes, the IHDR chunk's length and type, then its width and height.
            val header = assets.open("$FOLDER/$file").use { it.readNBytes(24) }
            val size = java.nio.ByteBuffer.wrap(header, 16, 8)
            atlas.add(rs.lib.mp.pixi.Texture(file.removeSuffix(".png"), size.int, size.int))
        }
    }

    private companion object {
        const val FOLDER = "ui/atlas"
    }
}
