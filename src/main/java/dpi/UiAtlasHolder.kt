package dpi

import platform.DpiSettings
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayDensity
import rs.lib.mp.pixi.TextureAtlas

/**
 * Keeps the UI texture atlas once it has loaded, for the views that draw the UI.
 */
class UiAtlasHolder {
    private var uiAtlas: TextureAtlas? = null

    fun setUiAtlas(atlas: TextureAtlas?) {
        uiAtlas = atlas
    }

    private var uiDpiSettings: DpiSettings? = null

    /** Makes the tasks that pick the UI's dpi settings for this display. */
    fun getUiDpiSettingsNextTask(): UiDpiSettingsTasks = UiDpiSettingsTasks()

    inner class UiDpiSettingsTasks {
        fun createTask(): Task2 = object : Task2() {
            override fun doStart() {
                uiDpiSettings = DpiSettingsFactory.INSTANCE.getUiDpiSettings(DisplayDensity.current())
                done()
            }
        }
    }

    companion object {
        private val instance = UiAtlasHolder()

        fun getInstance(): UiAtlasHolder = instance
    }
}
