package sc

/**
 * Chooses the location of a home-screen widget while it is being set up. The app declares no
 * widget provider, so no widget is ever set up and it holds nothing.
 */
class WidgetSelectionController
