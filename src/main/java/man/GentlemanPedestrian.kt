package man

import app.landscape.download.LandscapeView

/** A gentleman walking on the street. */
class GentlemanPedestrian(landscapeView: LandscapeView, traits: Int) : Pedestrian(landscapeView, GentlemanBody(), traits)
