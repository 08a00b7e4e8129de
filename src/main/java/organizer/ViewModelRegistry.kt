package organizer

/**
 * Creates the organizer's view model for the view model providers; a test or another screen may
 * put its own factory in place.
 */
object ViewModelRegistry {
    fun interface Factory {
        fun createViewModel(modelClass: Class<*>): Any
    }

    @JvmField
    var factory: Factory = Factory { LandscapeCategoriesViewModel() }
}
