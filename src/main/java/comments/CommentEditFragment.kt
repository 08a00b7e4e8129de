package comments

/** The comment input bar, looked up under this name by the comments list. */
typealias CommentEditFragment = CommentsFragment2
