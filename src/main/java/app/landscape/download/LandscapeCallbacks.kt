package app.landscape.download

/** What the host does for the landscape events it handles. */
class LandscapeCallbacks {
    var openAlarmClock: () -> Unit = {}
}
