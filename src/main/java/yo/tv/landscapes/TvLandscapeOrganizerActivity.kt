package yo.tv.landscapes

/** The TV opens the landscape organizer of the app; it is the same screen. */
typealias TvLandscapeOrganizerActivity = yo.host.ui.landscape.LandscapeOrganizerActivity
