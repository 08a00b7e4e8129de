package uistate

/** The load state of the list footer: in progress, failed, or idle. */
class LoadingStateItem(private val inProgress: Boolean, private val error: Boolean) {
    fun isInProgress(): Boolean = inProgress

    fun isError(): Boolean = error
}
