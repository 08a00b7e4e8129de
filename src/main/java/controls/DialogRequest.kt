package controls

/** A view model's request for a dialog with up to two buttons. */
open class DialogRequest {
    var title: String? = null
    var message: String? = null
    var isVisible = true
    var positiveText: String? = null
        private set
    var negativeText: String? = null
        private set
    var onNegativeButtonClick: (() -> Unit)? = null

    fun setPositiveButton(text: String) {
        positiveText = text
    }

    fun setNegativeButton(text: String) {
        negativeText = text
    }
}
