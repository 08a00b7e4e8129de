package em

/** Where a screen's content stands: loading, shown (with [data]) or failed (with [errorMessage]). */
class UiState private constructor(
    val isLoading: Boolean,
    val isSuccess: Boolean,
    val isError: Boolean,
    val data: Any?,
    val errorMessage: String?,
) {
    companion object {
        fun loading() = UiState(true, false, false, null, null)
        fun success(data: Any?) = UiState(false, true, false, data, null)
        fun error(message: String?) = UiState(false, false, true, null, message)
    }
}
