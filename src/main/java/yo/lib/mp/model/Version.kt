package yo.lib.mp.model

object Version {
    /** A release build; the host sets it at start, and debug flags follow from it. */
    var RELEASE = true
}
