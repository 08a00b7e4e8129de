package yo.core.options

/** The tutorials' marks, in the app preferences beside the guides that read them. */
object TutorialOptions {
    val instance: TutorialOptions
        get() = this

    fun getReminderCount(): Int = AppPreferences.getSwipeReminderCount()

    fun setReminderCount(value: Int) = AppPreferences.setSwipeReminderCount(value)

    fun setTimeSwipeComplete(value: Boolean) = AppPreferences.setTimeSwipeLearned(value)

    fun setHudSwipeDownDone(value: Boolean) = AppPreferences.setHudGuideSeen(value)

    fun setHudSwipeClosed(value: Boolean) = AppPreferences.setHudGuideSeen(value)
}
