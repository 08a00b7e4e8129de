package events

/** A view model's request for a message dialog; each action runs when its button is pressed. */
class DialogRequest(val message: String) {
    var positiveAction: (() -> Unit)? = null
    var negativeAction: (() -> Unit)? = null
    var neutralAction: (() -> Unit)? = null
}
