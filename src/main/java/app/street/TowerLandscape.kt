package app.street

import app.ui2.BuildingLandscape

/** The tower of the street: a building without windows or doors. */
class TowerLandscape(path: String, distance: Float) : BuildingLandscape(path, distance)
