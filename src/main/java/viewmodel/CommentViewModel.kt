package viewmodel

import androidx.lifecycle.ViewModel
import app.localization.Localizer
import comments.CommentNode
import comments2.CommentsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.MenuEntry
import parcel.ParcelableMap
import state.CommentsStatus

/**
 * The thread of one landscape ("shortId" of the comments screen's arguments) as the comments list
 * shows it: loaded from the comments server, and each comment's menu (reply, report, delete,
 * block). Positions are the list's rows: the thread depth first, replies shown.
 */
class CommentViewModel : ViewModel() {
    private val scope = MainScope()

    override fun onCleared() {
        scope.cancel()
    }

    /** A value whose observers get each new value. */
    class Value<T>(initial: T) {
        private val observers = ArrayList<(T) -> Unit>()
        var value: T = initial
            set(v) {
                field = v
                observers.toList().forEach { it(v) }
            }

        fun observe(observer: (T) -> Unit) {
            observers.add(observer)
        }

        fun removeObserver(observer: (T) -> Unit) {
            observers.remove(observer)
        }

        fun hasObserver(observer: (T) -> Unit): Boolean = observers.contains(observer)
    }

    /** A step of a load: [status] is a CommentsStatus ordinal (1 while loading). */
    class Resource(val status: Int, val data: List<CommentNode>?)

    val comments = Value<List<CommentNode>>(emptyList())
    val status = Value<CommentsStatus?>(null)
    val loadingError = Value<String?>(null)
    val editVisibility = Value(false)
    val refresh = Value(false)

    /** The comment a reply is written to, set by startReply. */
    var replyTarget: CommentNode? = null
        private set

    private var repository = CommentsRepository()
    private var shortId: String? = null
    private var menuCallback: ((List<MenuEntry>) -> Unit)? = null
    private var confirmCallback: ((Int, String) -> Unit)? = null
    private var secondConfirmCallback: ((Int, String) -> Unit)? = null
    private var deleteCallback: ((Int) -> Unit)? = null
    private var commentsLoadedCallback: ((List<CommentNode>) -> Unit)? = null
    private var commentAddedCallback: ((Int, CommentNode) -> Unit)? = null
    private var replyAddedCallback: ((Int, CommentNode) -> Unit)? = null
    private var reportCallback: ((String, CharSequence) -> Unit)? = null

    fun setMenuCallback(callback: (List<MenuEntry>) -> Unit) {
        menuCallback = callback
    }

    fun setConfirmCallback(callback: (Int, String) -> Unit) {
        confirmCallback = callback
    }

    fun setSecondConfirmCallback(callback: (Int, String) -> Unit) {
        secondConfirmCallback = callback
    }

    fun setDeleteCallback(callback: (Int) -> Unit) {
        deleteCallback = callback
    }

    fun setCommentsLoadedCallback(callback: (List<CommentNode>) -> Unit) {
        commentsLoadedCallback = callback
    }

    fun setCommentAddedCallback(callback: (Int, CommentNode) -> Unit) {
        commentAddedCallback = callback
    }

    fun setReplyAddedCallback(callback: (Int, CommentNode) -> Unit) {
        replyAddedCallback = callback
    }

    fun setReportCallback(callback: (String, CharSequence) -> Unit) {
        reportCallback = callback
    }

    /** Loads the thread once; the same screen bound again keeps what is loaded. */
    fun init(args: ParcelableMap) {
        if (shortId != null) return
        shortId = checkNotNull(args.getString("shortId"))
        reload()
    }

    /**
     * Loads the thread again, with the signed-in commenter if any; the list is emptied meanwhile.
     * A new repository asks for a whole first page: a loaded one pages by the total it last saw.
     */
    fun reload() {
        val id = shortId ?: return
        repository = CommentsRepository()
        comments.value = emptyList()
        status.value = CommentsStatus.PROGRESS
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { repository.loadCommenter() } }
            val task = repository.requestCommentsAsync(id)
            task.onFinishSignal.add {
                scope.launch {
                    if (task.isSuccess) {
                        loadingError.value = null
                        comments.value = repository.comments.toList()
                        status.value = CommentsStatus.SUCCESS
                    } else {
                        loadingError.value = Localizer.localize("Error")
                        status.value = CommentsStatus.ERROR
                    }
                }
            }
        }
    }

    /** The rows of the list: each comment followed by its replies. */
    private fun rows(): List<CommentNode> {
        val out = ArrayList<CommentNode>()
        fun add(node: CommentNode) {
            out.add(node)
            node.replies.forEach { add(it) }
        }
        comments.value.forEach { add(it) }
        return out
    }

    private fun nodeAt(pos: Int): CommentNode? = rows().getOrNull(pos)

    fun loadMore(node: CommentNode, callback: (Resource) -> Unit) {
        val id = shortId ?: return
        callback(Resource(CommentsStatus.PROGRESS.ordinal, null))
        scope.launch {
            val roots = withContext(Dispatchers.IO) { runCatching { repository.requestSubTree(id, node) }.getOrNull() }
            callback(Resource(if (roots != null) CommentsStatus.SUCCESS.ordinal else CommentsStatus.ERROR.ordinal, roots))
        }
    }

    /** The replies of [node] are folded away; the list is redrawn. */
    fun hideMore(node: CommentNode) {
        refresh.value = true
    }

    fun startReply(pos: Int) {
        replyTarget = nodeAt(pos) ?: return
        editVisibility.value = true
    }

    private fun isMine(node: CommentNode): Boolean {
        val me = repository.commenter?.hex ?: return false
        return repository.isSignedIn() && node.commenter?.hex == me
    }

    /** Reply for all; delete for one's own comments (and moderators); report and block for others'. */
    fun loadMenuItems(pos: Int, item: CommentNode) {
        val items = ArrayList<MenuEntry>()
        items.add(MenuEntry(0, Localizer.localize("Reply")))
        val mine = isMine(item)
        if (!mine) items.add(MenuEntry(1, Localizer.localize("Report")))
        if (mine || item.isModerator) items.add(MenuEntry(3, Localizer.localize("Delete")))
        if (!mine && repository.isSignedIn()) items.add(MenuEntry(4, Localizer.localize("Block")))
        menuCallback?.invoke(items)
    }

    /** The server keeps no edits, so the menu offers no Edit entry. */
    fun edit(pos: Int) {
    }

    /** A comment with replies asks a second time, since its replies go with it. */
    fun requestDelete(pos: Int) {
        val node = nodeAt(pos) ?: return
        if (node.replies.isEmpty()) {
            confirmCallback?.invoke(pos, Localizer.localize("Delete comment?"))
        } else {
            secondConfirmCallback?.invoke(pos, Localizer.localize("Delete the comment and its replies?"))
        }
    }

    fun removeComment(pos: Int) {
        deleteCallback?.invoke(pos)
    }

    fun removeThread(pos: Int) {
        deleteCallback?.invoke(pos)
    }

    /** The comment has left the list and the undo time is over: the server deletes it. */
    fun commitDelete(node: CommentNode) {
        scope.launch {
            val success = repository.deleteComment(node.hex)
            if (!success) loadingError.value = Localizer.localize("Error")
            comments.value = repository.comments.toList()
        }
    }

    /** The commenter is reported to the moderators, and the user may write to them. */
    fun report(pos: Int) {
        val node = nodeAt(pos) ?: return
        node.commenter?.hex?.let { repository.reportCommenter(it) }
        reportCallback?.invoke(Localizer.localize("Report comment"), "${node.author}: ${node.text}\n/l/$shortId#commento-${node.hex}")
    }

    /** The commenter is blocked, and the thread is loaded again without their comments. */
    fun requestHide(pos: Int) {
        val node = nodeAt(pos) ?: return
        val commenterHex = node.commenter?.hex ?: return
        scope.launch {
            val blocked = withContext(Dispatchers.IO) { runCatching { repository.blockCommenter(commenterHex, node.hex) }.getOrDefault(false) }
            if (blocked) reload() else loadingError.value = Localizer.localize("Error")
        }
    }
}
