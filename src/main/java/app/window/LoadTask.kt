package app.window

/** A download that the host runs for the window. */
interface LoadTask
