package uistate

/** The loading overlay: shown or not, its text (the default text when empty) and cancelable. */
class LoadingState(@JvmField val visible: Boolean) {
    @JvmField
    var text: CharSequence? = null
    @JvmField
    var cancelable = false

    companion object {
        @JvmStatic
        fun fromFlag(value: Boolean?): LoadingState = LoadingState(value == true)
    }
}
