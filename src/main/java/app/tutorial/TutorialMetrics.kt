package app.tutorial

/** Sizes of the tutorials' art. */
object TutorialMetrics {
    /** The finger image is drawn at half its size, before the UI's density scale. */
    fun fingerScale(): Float = 0.5f
}
