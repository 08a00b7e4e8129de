package app.ui

import dpi.UiAtlasHolder
import rs.lib.mp.pixi.TextureAtlas

/** The UI's shared art: the icon atlas of the HUD's buttons, the UI atlas once it has loaded. */
class AppUi private constructor() {
    val iconAtlas: TextureAtlas
        get() = checkNotNull(UiAtlasHolder.getInstance().getUiAtlas()) { "UI atlas not loaded" }

    companion object {
        val instance = AppUi()
    }
}
