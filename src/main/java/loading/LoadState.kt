/*
 * An immutable load status built only through the factories: initial and loading carry no data,
 * error may carry some, and success carries its result.
 */
package loading

/** Where a load stands, with the data of a successful (or failed) load. */
class LoadState<T> private constructor(private val stage: Stage, private val data: T?) {
    private enum class Stage { INITIAL, LOADING, ERROR, SUCCESS }

    fun isInitial(): Boolean = stage == Stage.INITIAL

    fun isLoading(): Boolean = stage == Stage.LOADING

    fun isSuccess(): Boolean = stage == Stage.SUCCESS

    /**
     * This is null for initial and loading, and for error it is whatever was passed in.
     */
    fun getData(): T? = data

    companion object {
        @JvmStatic
        fun <T> initial(): LoadState<T> = LoadState(Stage.INITIAL, null)

        @JvmStatic
        fun <T> loading(): LoadState<T> = LoadState(Stage.LOADING, null)

        @JvmStatic
        fun <T> error(data: T?): LoadState<T> = LoadState(Stage.ERROR, data)

        @JvmStatic
        fun <T> success(data: T): LoadState<T> = LoadState(Stage.SUCCESS, data)
    }
}
