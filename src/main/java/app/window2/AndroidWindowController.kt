package app.window2

import app.window.WindowController

/** The scene controller of an Android window. */
class AndroidWindowController(window: AndroidWindow) : WindowController(window)
