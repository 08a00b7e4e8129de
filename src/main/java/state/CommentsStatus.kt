package state

/** Where a load or a post stands. */
enum class CommentsStatus {
    DEFAULT, PROGRESS, SUCCESS, ERROR;

    companion object {
        @JvmStatic
        fun fromValue(value: Int): CommentsStatus = entries[value]
    }
}
