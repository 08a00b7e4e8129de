package man

import app.landscape.download.LandscapeView

/** A woman walking on the street. */
class WomanPedestrian(landscapeView: LandscapeView, traits: Int) : Pedestrian(landscapeView, WomanBody(), traits)
