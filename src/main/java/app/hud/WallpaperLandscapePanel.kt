/*
 * A landscape panel for the wallpaper that starts hidden unless the debug flag is set, and reports
 * a fixed style name.
 */
package app.hud

import app.landscape.download.LandscapeNest
import geometry.DebugFlags
import landscape.ui.LandscapePanel

class WallpaperLandscapePanel(landscapeNest: LandscapeNest) : LandscapePanel(landscapeNest) {

    init {
        if (!DebugFlags.debug) {
            hidden = true
        }
    }

    private var panelName = "WallpaperLandscapePanel"

    public override fun getStyleName(): String {
        return panelName
    }


    companion object {
    }
}
