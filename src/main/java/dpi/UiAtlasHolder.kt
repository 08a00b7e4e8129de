package dpi

import rs.lib.mp.pixi.TextureAtlas

/**
 * Keeps the UI texture atlas once it has loaded, for the views that draw the UI.
 */
class UiAtlasHolder {
    private var uiAtlas: TextureAtlas? = null

    fun setUiAtlas(atlas: TextureAtlas?) {
        uiAtlas = atlas
    }

    fun getUiAtlas(): TextureAtlas? = uiAtlas

    companion object {
        private val instance = UiAtlasHolder()

        fun getInstance(): UiAtlasHolder = instance
    }

    /** The UI atlas, whose sprites the pages and buttons are made of. */
    fun getSpriteTree(): TextureAtlas = checkNotNull(uiAtlas) { "UI atlas not loaded" }
}
