package xl

/** What the landscape wizard is started for. */
enum class WizardAction {
    /** The user picks a folder of their own, where the landscapes they make are kept. */
    SAVE_LANDSCAPE
}
