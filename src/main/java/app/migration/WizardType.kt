package app.migration

/** What a wizard of the main screen does. */
enum class WizardType {
    /** Moves the landscapes of the shared storage into the app's own storage. */
    MIGRATION
}
