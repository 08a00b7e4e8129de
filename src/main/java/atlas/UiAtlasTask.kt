package atlas

import files.FileLocation
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.WeatherNotice

/**
 * Loads the UI texture atlas of a GL view from its image and its data file, at the task's
 * quality.
 */
class UiAtlasTask(renderer: Renderer, val image: FileLocation, val data: FileLocation) :
    WeatherNotice(renderer, image.path, 1) {
    private var atlas: TextureAtlas? = null

    fun getAtlas(): TextureAtlas? = atlas

    override fun doStart() {
        atlas = TextureAtlas()
        super.doStart()
    }
}
