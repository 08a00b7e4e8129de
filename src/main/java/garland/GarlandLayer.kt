package garland

import app.landscape.download.LandscapeComponent

/** The holiday garland of a landscape, the display object of that name. */
class GarlandLayer(name: String) : LandscapeComponent(name)
