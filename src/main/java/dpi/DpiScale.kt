package dpi

import rs.lib.mp.pixi.Stage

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

    companion object {
        private val instance = DpiScale()

        @JvmStatic
        fun getInstance(): DpiScale = instance
    }
}
