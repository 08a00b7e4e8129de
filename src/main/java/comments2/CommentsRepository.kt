/*
 * Caches and edits the comment threads of a landscape and the signed-in commenter, backed by the
 * web client, persistent settings and background tasks. Top-level comments load a page at a time
 * into `comments`, either by replacing the list through `requestCommentsAsync` or by appending
 * through `requestNextPage`; `pageSize` and `commentCounter.totalCount` decide how many items each
 * page asks for. Replies hang off `CommentNode.children`, which `requestSubTree`, `postComment`
 * and `deleteComment` update in place. The sign-in tasks store the token and commenter in settings
 * and fire `tokenEvent`. Synchronous methods assert a background thread, while task-starting and
 * suspend methods assert the main thread.
 */
package comments2

import app.commento.CommentoUrls
import app.commento.CommentoWebClient
import app.json.upload.JsonHelper
import app.json.upload.JsonUploadTask
import app.reporting.Crashlytics as CrashReporter
import geometry.DebugFlags
import geometry.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import bootstrap.Bootstrap
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.logMessage
import rs.core.task.Task2
import app.commento.model.CallbackResponse
import app.commento.model.CommentTree
import commentmodel.Commenter
import model.ProfileUpdateRequest
import model.ReportRequest
import app.logging.Logger
import comments.CommentNode
import yo.lib.mp.model.YoModel

class CommentsRepository {

    companion object {
        /**
         * Read from settings on every access, so a sign-in, sign-out or token removal takes effect
         * at once for every later request.
         */
        val commenterToken: String?
            get()
        {
            return YoModel.settings.getString("commenterToken", null)
        }

        /**
         * Turns the flat comment and commenter lists of a response into root nodes with nested
         * children, passing the commenter to the builder.
         */
        fun buildCommentTree(response: CommentTree, commenter: Commenter?): List<CommentNode> {
            val treeBuilder = CommentTreeBuilder()
            treeBuilder.setCommenter(commenter)
            logMessage("CommentsRepository", "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val start = Platform.currentTime()
            val roots: List<CommentNode> = treeBuilder.buildCommentTree(response.comments, response.commenters)
            logMessage("CommentsRepository", "buildCommentTreeFromResponse: ${roots.size} root items")
            logMessage("CommentsRepository", "buildCommentTreeFromResponse: finished after ${(Platform.currentTime() - start)/1000f} ms")
            return roots
        }

        /**
         * Either a list of comments or an error; the repository fills only one of the two.
         */
        class CommentResult(val comments: List<CommentNode>?, val error: RsError? = null)
    }

    /**
     * Dispatched with this repository after a sign-in task has stored the new token and commenter.
     */
    val tokenEvent = EventSignal<CommentsRepository>()
    var commenter: Commenter? = null
        private set
    var comments: MutableList<CommentNode> = mutableListOf()
        private set
    var commentCounter = CommentCounter()
        private set
    /**
     * At most one auth task and one fetch task are tracked; when debug checks are on, starting a
     * second one while the first is pending fails the `check`.
     */
    private var authTask: Task2? = null
    private var fetchTask: Task2? = null
    private var useTestData = false
    /**
     * The web client is created on first use, so a repository that only reads settings never
     * builds one.
     */
    private val apiLazy = lazy { CommentoWebClient() }
    private val api
        get() = apiLazy.value

    val customName: String?
        get() = YoModel.settings.getString("customName", null)
    /**
     * Becomes true after the first page or tree has been loaded; until then `totalCount` is not
     * trusted for sizing.
     */
    private var pagingLoaded = false

    /**
     * Worked values: before any load it is 50; after a load with 12 comments in total it is 12;
     * with 200 in total it is 50; with 0 in total it is 0.
     */
    val pageSize: Int
        get() {
            if (commentCounter.totalCount == 0 && pagingLoaded) return 0
            return if (!pagingLoaded) {
                50
            }
            else {
                50.coerceAtMost(commentCounter.totalCount)
            }
        }

    /**
     * Loads the thread that contains one comment and replaces the cached list with it. It first
     * asks the server for the comment's context, then fetches the subtree from that context.
     */
    fun requestCommentTreeForHex(landscapeId: String, commentHex: String): CommentResult {
        Logger.log("CommentsRepository", "requestCommentTreeForHex: landscape=${landscapeId}, hex=$commentHex")
        Bootstrap.assertBackgroundThread()
        val comments: List<CommentNode>
        if (useTestData) {
            val rootItem: CommentNode = createTestComment()
            commentCounter.totalCount = pageSize
            comments = buildTestReplies(rootItem)
        }
        else {
            val parent = api.requestContext(commentHex)
            if (parent == null) {
                return CommentResult(null, RsError("Error"))
            }

            // If the comment has a real parent (not null and not "root"), the subtree is fetched
            // from that parent so that the target comment shows with its siblings; for a top-level
            // comment its own hex is used.
            val parentHex = parent.parentHex.let {
                if (it != null && "root" != it) it else commentHex
            }
            val result = api.subTreeCommentList(commenterToken ?: "anonymous", "/l/$landscapeId", parentHex)
            if (result == null) {
                return CommentResult(null, RsError("Error"))
            }
            // The moderator flag is only taken over when someone is signed in, so anonymous
            // requests never change it.
            if (commenter != null) {
                commentCounter.isModerator = result.isModerator
            }
            commentCounter.totalCount = result.totalCount
            comments = buildCommentTree(result, commenter)
        }
        this.comments = comments.toMutableList()
        pagingLoaded = true
        return CommentResult(this.comments)
    }

    /**
     * Prefers the commenter JSON cached in settings and only calls the server when none is stored;
     * a fetched commenter is then saved for next time. It returns null when there is no token.
     */
    fun loadCommenter(): Commenter? {
        Bootstrap.assertBackgroundThread()
        val token = commenterToken ?: return null
        val s = YoModel.settings.getString("commenter", null)
        if (s != null) {
            val element = JsonHelper.parseElement(s)
            commenter = Commenter.fromJson(element)
            return commenter
        }
        val commenterToken = api.fetchSelf(token)
        if (commenterToken != null) {
            val loadedCommenter = commenterToken.commenter
            if (loadedCommenter != null) {
                commenter = loadedCommenter
                val unparsedJson = loadedCommenter.toJson()
                YoModel.settings.putString("commenter", unparsedJson)
            }
        }
        return commenter
    }

    /**
     * Loads the first page and, on success, replaces the whole cached list. A failed or empty
     * result leaves the old cache and the counter as they were.
     */
    fun requestCommentsAsync(showLandscapeId: String): Task2 {
        check(!DebugFlags.checksEnabled || fetchTask == null)
        val token = commenterToken ?: "anonymous"
        val t: DownloadRootCommentsTask = DownloadRootCommentsTask(token, showLandscapeId, 1, pageSize)
        t.onFinishSignal.add {
            // Cleared before the result checks so that a failed fetch still allows the next
            // request.
            this@CommentsRepository.fetchTask = null

            if (t.commentTree == null || t.rootComments == null) return@add
            val tree = checkNotNull(t.commentTree)
            if (commenter != null && commentCounter.isModerator != tree.isModerator) {
                commentCounter.isModerator = tree.isModerator
                Logger.log("CommentsRepository", "requestCommentsAsync: isModerator=${tree.isModerator}")
            }

            commentCounter.totalCount = tree.totalCount
            comments = checkNotNull(t.rootComments).toMutableList()
            pagingLoaded = true
        }
        fetchTask = t
        t.start()
        return t
    }

    /**
     * Appends the next page to the cache. The page index follows from how many items are cached:
     * 50 cached at page size 50 gives page 2, and 100 cached gives page 3.
     */
    fun requestNextPage(shortLandscapeId: String): DownloadRootCommentsTask {
        Bootstrap.assertMainThread()
        check(!DebugFlags.checksEnabled || fetchTask == null)
        val pageIndex = comments.size/pageSize + 1
        Logger.log("CommentsRepository", "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$pageIndex, size=${pageSize}")
        val token = commenterToken ?: "anonymous"
        val task = DownloadRootCommentsTask(token, shortLandscapeId, pageIndex, pageSize)
        val t = task
        t.onFinishSignal.add {
            fetchTask = null
            if (!t.isSuccess) return@add
            val tree = t.commentTree ?: return@add
            val rootComments = t.rootComments ?: return@add
            commentCounter.totalCount = tree.totalCount
            // Asserts that the new page does not end with the same node as the cache, so the same
            // page is not appended twice.
            check(comments[comments.size - 1] != rootComments[rootComments.size - 1])
            comments.addAll(rootComments)
            Logger.log("CommentsRepository", "requestCommentsWithPaging: total cached items count=${comments.size} of ${commentCounter.totalCount}")
        }
        fetchTask = t
        t.start()
        return t
    }

    /**
     * Fetches the replies below one node and replaces that node's children with the built subtree.
     * The builder must return exactly one root, the parent itself.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentNode): List<CommentNode>? {
        Logger.log("CommentsRepository", "requestSubTree: landscape=${landscapeId}, parent=${parentItem.hex}")
        Bootstrap.assertBackgroundThread()
        val result = api.subTreeCommentList("anonymouse", "/l/$landscapeId", parentItem.hex)
        if (result == null) {
            return null
        }
        val builder = CommentTreeBuilder()
        builder.setCommenter(commenter)
        val roots = builder.buildReplies(parentItem, result.comments, result.commenters)
        check(roots.size == 1)
        parentItem.children = roots.last().children
        return roots
    }

    /**
     * A null name throws even though the parameter is nullable.
     */
    fun setCustomName(name: String?) {
        checkNotNull(name)
        Logger.log("CommentsRepository", "setting customName $name")
        YoModel.settings.putString("customName", name)
    }

    /**
     * Starts token sign-in; on success it stores the token, the sign-in time and the commenter
     * JSON, updates `commenter` and only then dispatches `tokenEvent`, so listeners see the new
     * state.
     */
    fun signInWithToken(accessToken: String): Task2? {
        check(!DebugFlags.checksEnabled || authTask == null)
        val t: SignWithGoogleTokenTask = SignWithGoogleTokenTask(accessToken)
        t.onFinishSignal.add {
            this@CommentsRepository.authTask = null
            if (!t.isSuccess) return@add
            val commenter: Commenter = t.commenter
            val commenterData: String = commenter.toJson()
            YoModel.settings.putString("commenterToken", t.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", Platform.currentTime())
            YoModel.settings.putString("commenter", commenterData)
            this@CommentsRepository.commenter = commenter
            tokenEvent.dispatch(this@CommentsRepository)
        }

        authTask = t
        t.start()
        return t
    }

    /**
     * Same flow as `signInWithToken`, using a different identity token task.
     */
    fun signInWithHuawei(huaweiIdToken: String): Task2? {
        check(!DebugFlags.checksEnabled || authTask == null)
        val t: SignInWithHuaweiToken = SignInWithHuaweiToken(huaweiIdToken)
        t.onFinishSignal.add {
            this@CommentsRepository.authTask = null
            if (!t.isSuccess) return@add
            val commenter: Commenter = t.commenter
            val commenterData: String = commenter.toJson()
            YoModel.settings.putString("commenterToken", t.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", Platform.currentTime())
            YoModel.settings.putString("commenter", commenterData)
            this@CommentsRepository.commenter = commenter
            tokenEvent.dispatch(this@CommentsRepository)
        }

        authTask = t
        t.start()
        return t
    }

    /**
     * Removes the stored token, its timestamp and the cached commenter JSON, and resets the
     * moderator flag.
     */
    fun signOut() {
        Logger.log("CommentsRepository", "signOut")
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")
        commentCounter.isModerator = false
    }

    fun isSignedIn(): Boolean {
        return YoModel.settings.get("commenterToken") != null
    }

    /**
     * Asks for a one-item first page only to read the moderator flag. The task is not kept in
     * `fetchTask`, so `cancelPending` does not stop it and it does not block other fetches.
     */
    fun fetchModeratorStatus(shortLandscapeId: String): Task2 {
        Bootstrap.assertMainThread()
        val token = commenterToken ?: "anonymous"
        val t: DownloadRootCommentsTask = DownloadRootCommentsTask(token, shortLandscapeId, 1, 1)
        t.onFinishSignal.add {
            if (!t.isSuccess) return@add
            if (t.commentTree == null) return@add
            val tree = checkNotNull(t.commentTree)
            if (tree.isModerator != commentCounter.isModerator) {
                Logger.log("CommentsRepository", "updateModeratorStatus: isModerator=${tree.isModerator}")
                commentCounter.isModerator = tree.isModerator
            }
        }
        t.start()
        return t
    }

    /**
     * Sends the new name to the server and saves it locally only if the response is a JSON object
     * whose `success` is true. A refusal that carries a message is sent to the crash reporter.
     */
    fun updateProfileName(name: String): Task2 {
        logMessage("CommentsRepository", "updateProfileName: $name")
        Bootstrap.assertMainThread()
        val request = ProfileUpdateRequest()
        request.commenterToken = commenterToken ?: "anonymous"
        request.name = name
        val json: JsonObject = request.toJson()
        val t = JsonUploadTask(CommentoUrls.updateNameUrl(), json)
        t.setHeaders(CommentoUrls.originHeaders())
        t.onFinishSignal.add {
            val result = t.result
            var success = false
            if (result is JsonObject) {
                val response: CallbackResponse = CallbackResponse.fromJson(result)
                success = response.success
                if (!success && response.message != null) {
                    CrashReporter.recordException(Error("Error updating name: ${response.message}"))
                }
            }
            Logger.log("CommentsRepository", "updateProfileName: success=$success")
            if (success) {
                setCustomName(name)
            }
        }
        t.start()
        return t
    }

    /**
     * Starts the report upload and returns the task; the result is not read here.
     */
    fun reportCommenter(commenterHex: String): Task2 {
        val t = JsonUploadTask(CommentoUrls.banUrl(), ReportRequest(commenterToken, commenterHex).toJson())
        t.start()
        return t
    }

    /**
     * Returns false when there is no token or no response, otherwise the server's success flag.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        Logger.log("CommentsRepository", "blockCommenter: comment=$commentHex")
        Bootstrap.assertBackgroundThread()
        val token = commenterToken ?: return false
        val result = api.blockCommenter(token, commenterHex, commentHex) ?: return false
        return result.success
    }

    /**
     * The network call runs on the IO dispatcher; without a token or a hex it yields null and
     * counts as failure.
     */
    suspend fun deleteComment(commentHex: String?): Boolean {
        Logger.log("CommentsRepository", "deleteComment: $commentHex")
        Bootstrap.assertMainThread()
        val response = withContext(Dispatchers.IO) {
            val token = commenterToken ?: return@withContext null
            api.deleteComment(token, commentHex ?: return@withContext null)
        }
        // removed from the cached comments whatever the response is
        var isReply = false
        // Searches the roots first, then each root's subtree. A hit among replies sets `isReply`,
        // so the top-level total stays as it is.
        for (comment in comments) {
            if (comment.hex == commentHex) {
                comments.remove(comment)
                break
            }
            if (removeFromTree(comment, commentHex)) {
                isReply = true
                break
            }
        }
        val success = if (response != null) {
            val success = response.success
            if (!success && DebugFlags.reportingEnabled && !DebugFlags.isTesting) {
                val forwarder = CrashReporter
                forwarder.setStringKey("message", response.message)
                forwarder.setStringKey("hex", commentHex)
                forwarder.recordException(RuntimeException("Error deleting comment"))
            }
            success
        }
        else false
        // The total counts only top-level comments, so it drops only on a successful delete that
        // was not a reply; this mirrors `postComment`, which raises it only for new top-level
        // comments.
        if (success && !isReply) {
            commentCounter.totalCount = commentCounter.totalCount - 1
        }
        return success
    }

    /**
     * Depth-first search that removes the first node with the given hex. It assigns a changed copy
     * of the children list instead of removing in place. It returns whether a node was removed.
     */
    private fun removeFromTree(parent: CommentNode, hex: String?): Boolean {
        for (child in parent.children) {
            if (child.hex == hex) {
                val list = parent.children.toMutableList()
                list.remove(child)
                parent.children = list
                return true
            }
            if (!child.children.isEmpty()) {
                if (removeFromTree(child, hex)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Cancels and forgets the tracked auth and fetch tasks; their finish handlers are not what
     * clears the fields here.
     */
    fun cancelPending() {
        authTask?.let {
            it.cancel()
            authTask = null
        }
        fetchTask?.let {
            it.cancel()
            fetchTask = null
        }
    }

    /**
     * Posts a comment or reply and inserts it into the cache. It requires a stored token and a
     * loaded `commenter`, or a `checkNotNull` throws.
     */
    fun postComment(landscapeId: String, text: String, parentHex: String? = null): CommentNode? {
        Logger.log("CommentsRepository", "postComment: $landscapeId")
        Bootstrap.assertBackgroundThread()
        val token = checkNotNull(commenterToken)
        val response = api.postComment(token, "/l/$landscapeId", text, parentHex ?: "root")
        if (response == null) return null
        // A refused post removes the saved token, so `isSignedIn` turns false and the next post
        // needs a new sign-in.
        if (!response.success) {
            Logger.log("CommentsRepository", "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        }
        val commenter = checkNotNull(this.commenter)
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.setCommenter(commenter)
        val comment = treeBuilder.createComment(commenter, response)
        comment.isModerator = commentCounter.isModerator

        Logger.log("CommentsRepository", "postComment: added comment ${response.commentHex}")

        // A reply is attached under its cached parent, which must be present, and leaves the
        // top-level total alone. A top-level comment goes to the front of the list and raises the
        // total by one.
        if (parentHex != null) {
            val parentComment = checkNotNull(findComment(parentHex))
            parentComment.addChild(comment)
            return comment
        }
        commentCounter.totalCount = commentCounter.totalCount + 1
        comments.add(0, comment)
        return comment
    }

    /**
     * Depth-first search across all cached roots and their descendants; it returns the first match
     * or null.
     */
    private fun findComment(hex: String): CommentNode? {
        for (comment in comments) {
            if (hex == comment.hex) {
                return comment
            }
            val childComment = findCommentIn(comment, hex)
            if (childComment != null) {
                return childComment
            }
        }
        return null
    }

    private fun findCommentIn(parent: CommentNode, hex: String): CommentNode? {
        for (child in parent.children) {
            if (child.hex == hex) {
                return child
            }
            if (!child.children.isEmpty()) {
                val childComment = findCommentIn(child, hex)
                if (childComment != null) {
                    return childComment
                }
            }
        }
        return null
    }

    private fun createTestComment(): CommentNode {
        val rootItem = CommentNode()
        rootItem.timestamp = System.currentTimeMillis()
        rootItem.hex = "parent 1"
        rootItem.commenter = Commenter("Author " + rootItem.hex)
        rootItem.score = 1
        rootItem.text = "Message from " + rootItem.author
        return rootItem
    }

    /**
     * Builds one root with `pageSize - 2` replies; at the default size of 50 that gives 48
     * children, named "child 1" to "child 48".
     */
    private fun buildTestReplies(rootItem: CommentNode): List<CommentNode> {
        val roots: MutableList<CommentNode> = mutableListOf()
        roots.add(rootItem)
        val count = pageSize
        for (i in 1 until count - 1) {
            val childItem = CommentNode()
            childItem.timestamp = System.currentTimeMillis()
            childItem.hex = "child $i"
            childItem.depth = rootItem.depth + 1
            childItem.parentHex = rootItem.hex
            childItem.commenter = Commenter("Author " + childItem.hex)
            childItem.score = 1
            childItem.text = "Reply message $i"
            rootItem.addChild(childItem)
        }
        return roots
    }

}
