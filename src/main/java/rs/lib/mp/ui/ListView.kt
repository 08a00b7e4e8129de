package rs.lib.mp.ui

/** A platform list of items that the window shows. */
interface ListView
