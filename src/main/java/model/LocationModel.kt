package model

import app.window.LandscapeWindow
import display.CopyrightBar

/**
 * What the HUD's header shows of its window: the window itself (its theme, its navigator) and the
 * game view with the shown location. [getMode] is the header's mode: 1 shows a search icon beside
 * the location's name.
 */
class LocationModel(private val window: LandscapeWindow, private val mode: Int) {
    fun getHost(): LandscapeWindow = window

    fun getMode(): Int = mode

    fun getLocation(): CopyrightBar = window.gameView

    fun getNavigator(): LandscapeWindow.Navigator = window.navigator
}
