package app.street

import app.ui2.BuildingLandscape

/** The bus terminal of the street: a building without windows or doors. */
class TerminalLandscape(path: String, distance: Float) : BuildingLandscape(path, distance)
