package lifecycle

/** Told when an activity of the app starts. */
abstract class ActivityStartListener {
    abstract fun onActivityStart()
}
