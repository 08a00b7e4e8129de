package dpi

import rs.lib.mp.pixi.TextureAtlas

/** The UI's art as the HUD's view buttons take it: the UI atlas, once it has loaded. */
class Platform private constructor() {
    val assets: TextureAtlas
        get() = checkNotNull(UiAtlasHolder.getInstance().getUiAtlas()) { "UI atlas not loaded" }

    companion object {
        val instance = Platform()
    }
}
