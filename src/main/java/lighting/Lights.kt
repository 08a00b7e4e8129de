package lighting

import rs.lib.mp.pixi.Container

/** The light sprites of a display object (windows, lamps), drawn in a layer just above it. */
class Lights : Container()
