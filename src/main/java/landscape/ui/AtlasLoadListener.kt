package landscape.ui

import rs.core.info
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

/** Hears the atlases that the stage's loader gets, and logs each one. */
class AtlasLoadListener(private val loader: Stage.AtlasLoader) : Stage.AtlasLoader.Listener {
    override fun onAtlasAdded(atlas: TextureAtlas) {
        info("atlas added, count=" + loader.atlases.size)
    }
}
