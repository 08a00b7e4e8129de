package dpi

import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

/**
 * The screen's drawing scale, with the stage drawn at it: the stage of the latest landscape
 * context (set as a context is made).
 */
class DpiScale {
    private var current: Stage? = null

    fun setStage(value: Stage) {
        current = value
    }

    fun getStage(): Stage = current ?: throw IllegalStateException("no stage yet")

    /** The UI's icons: the UI atlas once it has loaded, else an empty one. */
    fun getIconSet(): TextureAtlas = UiAtlasHolder.getInstance().getUiAtlas() ?: TextureAtlas()

    companion object {
        private val instance = DpiScale()

        @JvmStatic
        fun getInstance(): DpiScale = instance
    }
}
