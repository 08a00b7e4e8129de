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
        atlas = TextureAtlas()
        super.doStart()
    }
}
