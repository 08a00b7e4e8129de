package uistate

/** A dialog the view shows or hides: its message and, for the type choice, the landscape types. */
open class ProgressDialogState(@JvmField val visible: Boolean) {
    @JvmField
    var message: String? = null
    @JvmField
    var landscapeTypes: Array<LandscapeType>? = null
}
