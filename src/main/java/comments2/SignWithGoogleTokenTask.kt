/*
 * Signs a commenter in with a Google access token through three requests in sequence. First it
 * fetches a new commenter token, then sends the Google login callback with both tokens, then
 * downloads the commenter's profile. Each finish listener calls a handle method that checks the
 * task succeeded before starting the next step. Results are kept in the lateinit fields
 * commenterToken and commenter. The callback is checked only for task success, and its body is
 * never read. doInit also registers a listener that logs this task's own outcome.
 */
package comments2

import app.commento.CommentoUrls
import app.download.HttpTaskFactory
import app.download.PayloadDownloadTask
import app.json.upload.ApiCallTask
import app.json.upload.JsonUploadTask
import kotlinx.serialization.json.JsonObject
import bootstrap.Bootstrap
import rs.core.RsError
import rs.core.p
import rs.core.task.CompositeTask
import commentmodel.Commenter
import app.commento.model.CommenterInfoBody
import commentmodel.CommenterTokenResponse
import app.commento.model.ProfileResponse

private const val LT = "SignWithGoogleTokenTask"

class SignWithGoogleTokenTask(private val accessToken: String) : CompositeTask() {

   /**
    * Assigned when the token response parses; downloadCommenterInfo reads it. An earlier read
    * throws UninitializedPropertyAccessException.
    */
   lateinit var  commenterToken: String
   /**
    * Assigned only when the profile response has success set and includes a commenter.
    */
   lateinit var commenter: Commenter

   /**
    * Logs isSuccess once this composite task finishes. The listener is registered in doInit after
    * the first request has been created.
    */
   private fun onTaskFinished(task: SignWithGoogleTokenTask) {
      p("SignWithGoogleTokenTask", "onFinish: ${task.isSuccess}")
   }

   private fun downloadCommenterInfo() {
      p(LT, "downloadCommenterInfo: ...")

      // The profile request body is built from commenterToken, so it depends on the first step
      // having stored it.
      val jsonDownloadTask = JsonUploadTask(CommentoUrls.selfUrl(), CommenterInfoBody(this.commenterToken).toJson())

      jsonDownloadTask.onFinishSignal.addListener {
         this.onCommenterInfoDownloaded(this, jsonDownloadTask)
      }

      jsonDownloadTask.setHeaders(CommentoUrls.originHeaders())

      add(jsonDownloadTask)
   }

   private fun onCommenterInfoDownloaded(task: SignWithGoogleTokenTask, jd: JsonUploadTask) {
      task.handleDownloadCommenterInfoResult(jd)
   }

   /**
    * This is the first step. The ApiCallTask is started explicitly, then added with false and
    * "successive".
    */
   private fun downloadCommenterToken() {
      p(LT, "downloadCommenterToken: ...")

      val jsonDownloadTask = ApiCallTask(CommentoUrls.newTokenUrl())

      jsonDownloadTask.setHeaders(CommentoUrls.originHeaders())
      jsonDownloadTask.onFinishSignal.addListener {
         this.onCommenterTokenDownloaded(this, jsonDownloadTask)
      }
      jsonDownloadTask.start()

      add(jsonDownloadTask, false, "successive")
   }

   private fun onCommenterTokenDownloaded(task: SignWithGoogleTokenTask, jsonDownloadTask: ApiCallTask) {
      task.handleDownloadCommenterTokenResult(jsonDownloadTask)
   }

   /**
    * A null or non-object result ends with "Error getting profile". A parsed response lacking
    * success or a commenter ends with "Profile missing in response".
    */
   private fun handleDownloadCommenterInfoResult(j: JsonUploadTask) {
      val b = j.isSuccess
      p(LT, "handleDownloadCommenterInfoResult: $b")
      if (!b) return

      val jo = j.result
      when(jo) {
         null -> errorFinish(RsError("error", "Error getting profile"))
         else -> {
            if(jo is JsonObject) {
               val profileResponse = ProfileResponse.fromJson(jo)
               if(profileResponse.success && profileResponse.commenter != null) {
                  this.commenter = checkNotNull(profileResponse.commenter)
               } else {
                  errorFinish(RsError("error", "Profile missing in response"))
               }
            } else {
               errorFinish(RsError("error", "Error getting profile"))
            }
         }
      }
   }

   /**
    * A failed task returns without errorFinish. A null or non-object body ends with "Error getting
    * token", and a response without a token ends with "No token in response".
    */
   private fun handleDownloadCommenterTokenResult(j: ApiCallTask) {
      val b = j.isSuccess
      p(LT, "handleDownloadCommenterTokenResult: $b")
      if (!b) return

      val jo = j.json
      when(jo) {
         null ->  errorFinish(RsError("error", "Error getting token"))
         else -> {
            if (jo is JsonObject) {
               val tokenResponse = CommenterTokenResponse.fromJson(jo)
               if(tokenResponse.token != null) {
                  // The field is assigned first and then passed explicitly to sendGoogleCallback
                  // together with accessToken.
                  this.commenterToken = checkNotNull(tokenResponse.token)

                  sendGoogleCallback(this.commenterToken, this.accessToken)
               } else {
                  errorFinish(RsError("error", "No token in response"))
               }
            } else {
               errorFinish(RsError("error", "Error getting token"))
            }
         }
      }
   }

   /**
    * Only isSuccess is checked and the payload is not parsed. Any successful transfer therefore
    * moves on to the profile download, and that download's response decides whether a commenter is
    * found.
    */
   private fun handleSendGoogleCallbackResult(j: PayloadDownloadTask) {
      val b = j.isSuccess
      p(LT, "handleSendGoogleCallbackResult: $b")
      if (!b) return

      this.downloadCommenterInfo()
   }

   /**
    * Builds the callback URL from the commenter token and the Google access token, and fetches it
    * through a payload task from HttpTaskFactory.
    */
   private fun sendGoogleCallback(token: String, accessToken: String) {
      p(LT, "sendGoogleCallback: ...")

      val callbackUrl = CommentoUrls.googleLoginUrl(token, accessToken)

      val sendHuaweiCallbackTask = HttpTaskFactory.createPayloadTask(callbackUrl)
      sendHuaweiCallbackTask.start()
      sendHuaweiCallbackTask.onFinishSignal.addListener {
         this.onGoogleCallbackSent(this, sendHuaweiCallbackTask)
      }

      this.add(sendHuaweiCallbackTask, false, "successive")
   }

   private fun onGoogleCallbackSent(task: SignWithGoogleTokenTask, sendHuaweiCallbackTask: PayloadDownloadTask) {
      task.handleSendGoogleCallbackResult(sendHuaweiCallbackTask)
   }

   /**
    * Order: Bootstrap.init, then the first request is started, then the self-finish logging
    * listener is registered.
    */
   override fun doInit() {
      super.doInit()

      Bootstrap.init()

      downloadCommenterToken()

      this.onFinishSignal.addListener {
         onTaskFinished(this)
      }
   }

}
