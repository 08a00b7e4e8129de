package ui

import dpi.DpiSettingsFactory
import dpi.UiAtlasHolder
import platform.DpiSettings
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayDensity
import rs.lib.mp.pixi.TextureAtlas

/** The UI's dpi settings for this display, and its texture atlas, which [UiAtlasHolder] keeps. */
class DpiSettingsHolder {
    private var uiDpiSettings: DpiSettings? = null

    fun setUiAtlas(atlas: TextureAtlas?) {
        UiAtlasHolder.getInstance().setUiAtlas(atlas)
    }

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
        private val instance = DpiSettingsHolder()

        fun getInstance(): DpiSettingsHolder = instance
    }
}
