/*
 * Downloads one page of root comments for a landscape and turns it into a list of RootComment
 * objects, in two chained child tasks. doInit checks the paging arguments and calls
 * downloadRootComments, which adds a JsonUploadTask. When that task finishes,
 * handleDownloadRootComments parses the response into commentTree and, if it has comments, adds a
 * RootCommentsLoader. When the loader finishes, onCommentTreeBuilt copies its result into
 * rootComments. The loader reads this task's commenter, so that field is shared state between the
 * two steps.
 */
package comments2

import app.commento.CommentoUrls
import app.json.upload.JsonUploadTask
import app.reporting.Crashlytics as ErrorReporter
import geometry.DebugFlags
import kotlinx.serialization.json.JsonObject
import bootstrap.Bootstrap
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.ComputeTask
import app.commento.model.CommentTree
import commentmodel.Commenter
import comments.CommentNode as RootComment
import commentmodel.RootCommentsRequestBuilder

private const val LT = "DownloadRootCommentsTask"

class DownloadRootCommentsTask(private val commenterToken: String, private val shortLandscapeId: String, private val pageNumber: Int, private val pageSize: Int) : CompositeTask() {

   /**
    * Set as soon as the response parses as a JsonObject, even when it holds no comments; it stays
    * null if the download fails or returns something else.
    */
   var commentTree: CommentTree ? = null
      private set

   /**
    * Set only when RootCommentsLoader succeeds. An empty page leaves this null while commentTree
    * is non-null with an empty comments list, so check both to tell "no comments" from failure.
    */
   var rootComments:List<RootComment> ? = null
      private set
   /**
    * There is no setter, so every request asks for "newest" order.
    */
   private var sortOrder: String = "newest"

   var commenter: Commenter? = null
      private set


   /**
    * The loader is given this task so that it can read commenter when it runs.
    */
   private fun buildCommentTree(commentTree: CommentTree) {
      d(LT, "buildCommentTree: ...")
      val commentsLoader = RootCommentsLoader(commentTree, this)

      commentsLoader.onFinishSignal.addListener {
         this.onCommentTreeBuilt(commentsLoader, this)
      }

      this.add(commentsLoader)
   }

   /**
    * On loader failure nothing is assigned here and errorFinish is not called, so rootComments
    * just stays null.
    */
   private fun onCommentTreeBuilt(commentsLoader: RootCommentsLoader, dt: DownloadRootCommentsTask) {
      if (commentsLoader.isSuccess) {
         d(LT, "buildCommentTree: root comment count ${commentsLoader.result.size}")
         dt.rootComments = commentsLoader.result
      }
   }

   private fun downloadRootComments() {
      d(LT, "downloadRootComments: ...")

      // Each builder field comes straight from the constructor arguments; the landscape id is
      // first turned into a full link by CommentoUrls.landscapeLink.
      val rqb = RootCommentsRequestBuilder()
      rqb.setCommenterToken(this.commenterToken)
      rqb.setLandscapeUrl(CommentoUrls.landscapeLink(this.shortLandscapeId))
      rqb.setPageNumber(this.pageNumber)
      rqb.setPageSize(this.pageSize)
      rqb.setSortOrder(this.sortOrder)

      val jsonDownloadTask = JsonUploadTask(CommentoUrls.rootListUrl(), rqb.build())
      jsonDownloadTask.setHeaders(CommentoUrls.originHeaders())

      // The result is handled only inside this finish listener, so the request must be added as a
      // child for the chain to continue.
      jsonDownloadTask.onFinishSignal.addListener {
         this.onRootCommentsDownloaded(this, jsonDownloadTask)
      }

      add(jsonDownloadTask)
   }

   private fun onRootCommentsDownloaded(dt: DownloadRootCommentsTask, jsonDownloadTask: JsonUploadTask) {
      dt.handleDownloadRootComments(jsonDownloadTask)
   }

   /**
    * Has three outcomes. A failed task returns without calling errorFinish here. A null or
    * non-JsonObject result ends the task with an error. A JsonObject is parsed and, if it holds
    * comments, passed to the loader.
    */
   private fun handleDownloadRootComments(j: JsonUploadTask) {
      d(LT, "handleDownloadRootComments")
      val b = j.isSuccess
      p(LT, "handleDownloadCommenterInfoResult: $b")
      if (!b) return

      when(j.result) {
         null -> errorFinish(RsError("error", "Error getting comments"))
         else -> if (j.result is JsonObject) {
            val jo = j.result as JsonObject
            val ct = CommentTree.fromJson(jo)

            commentTree = ct
            // When the page is empty, no loader is added and rootComments stays null.
            if(ct.comments.isEmpty()) return

            buildCommentTree(ct)
         } else {
            errorFinish(RsError("error", "Error getting comments"))
         }
      }
   }


   override fun doInit() {
      super.doInit()

      Bootstrap.init()

      d(LT, "doInit: lid=$shortLandscapeId")

      // In debug builds, check throws IllegalStateException with message s. Otherwise the problem
      // is only reported and the download still runs with the negative value; for example,
      // pageNumber -1 is sent as -1.
      if(this.pageNumber < 0) {
         val s = "Negative page number - ${this.pageNumber}"
         check(!DebugFlags.isDebug) { s }
         ErrorReporter.forwarder.recordException(IllegalArgumentException(s))
      }

      if(this.pageSize < 0) {
         val s = "Negative page size - ${this.pageSize}"
         check(!DebugFlags.isDebug) { s }
         ErrorReporter.forwarder.recordException(IllegalArgumentException(s))
      }

      // Bootstrap.init runs first and the argument checks second, so the request is built only
      // after both.
      this.downloadRootComments()
   }


   /**
    * Runs the tree-to-list conversion as its own child task, separate from the network download.
    */
   class RootCommentsLoader(private val commentTree: CommentTree, private val task: DownloadRootCommentsTask) : ComputeTask() {
      override lateinit var result: List<RootComment>

      override fun doRun() {
         // task.commenter may be null here, and that null is passed on to CommentsRepository
         // unchanged.
         result = CommentsRepository.buildCommentTree(commentTree, task.commenter)
      }

   }
}
