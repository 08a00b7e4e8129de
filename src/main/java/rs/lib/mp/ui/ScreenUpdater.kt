package rs.lib.mp.ui

/** Keeps the screen of the platform in step with the window. */
interface ScreenUpdater
