package commentmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import comments.CommentNode
import comments2.CommentsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.CommentsStatus

/**
 * Posts a reply from the comment input panel. It belongs to the comments screen, whose arguments
 * name the landscape ("shortId"); the status listener follows the post from PROGRESS to SUCCESS
 * or ERROR.
 */
class CommentViewModel(private val state: SavedStateHandle) : ViewModel() {
    private val scope = MainScope()

    override fun onCleared() {
        scope.cancel()
    }

    private val repository = CommentsRepository()
    private var statusListener: ((CommentsStatus) -> Unit)? = null

    fun setStatusListener(listener: ((CommentsStatus) -> Unit)?) {
        statusListener = listener
    }

    fun postComment(text: String, target: CommentNode) {
        val landscapeId = checkNotNull(state.get<String>("shortId"))
        statusListener?.invoke(CommentsStatus.PROGRESS)
        scope.launch {
            val comment = withContext(Dispatchers.IO) {
                runCatching {
                    if (repository.commenter == null) repository.loadCommenter()
                    // The reply hangs under its target in the repository's cache.
                    if (repository.comments.none { it === target }) repository.comments.add(target)
                    repository.postComment(landscapeId, text, target.hex)
                }.getOrNull()
            }
            statusListener?.invoke(if (comment != null) CommentsStatus.SUCCESS else CommentsStatus.ERROR)
        }
    }
}
