package dpi

import rs.lib.mp.pixi.Sprite

/**
 * What the HUD's views share: the icons of its buttons, cut from the UI atlas that
 * [UiAtlasHolder] keeps once it has loaded.
 */
class AppContext private constructor() {
    private val iconFactory = IconFactory()

    fun iconFactory(): IconFactory = iconFactory

    class IconFactory {
        /** A sprite of the atlas texture [name]. */
        fun create(name: String): Sprite {
            val atlas = checkNotNull(UiAtlasHolder.getInstance().getUiAtlas()) { "UI atlas not loaded" }
            return atlas.createSprite(name)
        }
    }

    companion object {
        private val instance = AppContext()

        fun get(): AppContext = instance
    }
}
