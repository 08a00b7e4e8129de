package status

/** Where the load of a set of items (e.g. radar tiles) stands. */
enum class LoadState {
    LOADING,
    LOADED,
    ERROR;

    fun isLoaded(): Boolean = this == LOADED

    fun isError(): Boolean = this == ERROR
}
