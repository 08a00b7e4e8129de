package placeholder

import app.landscape.download.Landscape
import app.landscape.download.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What a nest shows while no landscape is open: an empty view with nothing to load.
 */
class PlaceholderLandscape : Landscape() {
    init {
        name = "placeholder"
        info = LandscapeInfo(ID)
    }

    override fun doInit() {
        view = LandscapeView(this)
    }

    companion object {
        const val ID = "placeholder"
    }
}
