package app.ui

import dpi.UiAtlasHolder
import rs.lib.mp.pixi.TextureAtlas

/** The app's UI resources that the HUD's buttons draw with. */
class AppUi {
    /** The icons: the UI atlas once it has loaded, else an empty one. */
    val iconAtlas: TextureAtlas
        get() = UiAtlasHolder.getInstance().getUiAtlas() ?: TextureAtlas()

    companion object {
        @JvmStatic
        val instance = AppUi()
    }
}
