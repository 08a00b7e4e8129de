package app.tutorial

/** The scale of the tutorials' finger art, before the UI's own scale. */
object DisplayScale {
    fun getScale(): Float = TutorialMetrics.fingerScale()
}
