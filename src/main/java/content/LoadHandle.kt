package content

/** A load of landscape content, which tells whether it has succeeded. */
interface LoadHandle {
    fun isSuccess(): Boolean
}
