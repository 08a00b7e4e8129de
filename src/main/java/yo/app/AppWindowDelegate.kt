package yo.app

import app.window2.AndroidWindow

/** What the app hands to its main window at creation: the window it serves. */
class AppWindowDelegate(val window: AndroidWindow)
