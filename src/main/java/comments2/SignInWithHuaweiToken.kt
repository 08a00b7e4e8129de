/*
 * Signs a commenter in with a Huawei ID token through three requests in sequence. First it fetches
 * a new commenter token, then sends the login callback carrying both tokens, then downloads the
 * commenter's profile. Each request's finish listener calls a handle method, which checks success,
 * parses the JSON, stores the value in a lateinit field and starts the next request.
 * commenterToken must be assigned before the second and third steps read it. A task that reports
 * failure stops the chain without calling errorFinish here, while a missing or malformed body
 * calls errorFinish.
 */
package comments2

import app.commento.CommentoUrls
import app.json.upload.ApiCallTask
import app.json.upload.JsonUploadTask
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.p
import rs.core.task.CompositeTask
import app.commento.model.CallbackResponse
import commentmodel.Commenter
import app.commento.model.CommenterInfoBody
import commentmodel.CommenterTokenResponse
import app.commento.model.ProfileResponse

private const val LT = "SignInWithHuaweiToken"

class SignInWithHuaweiToken(private val huaweiIdToken: String) : CompositeTask() {

    /**
     * Assigned in handleDownloadCommenterTokenResult and read by sendHuaweiCallback and
     * downloadCommenterInfo. Reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var  commenterToken: String
    /**
     * Assigned only when the profile response has success set and a non-null commenter; otherwise
     * it stays uninitialized.
     */
    lateinit var commenter: Commenter


    private fun onCommenterInfoDownloaded(task: SignInWithHuaweiToken, jd: JsonUploadTask) {
        task.handleDownloadCommenterInfoResult(jd)
    }

    /**
     * This is the third step, reached only after the callback response reports success.
     */
    private fun downloadCommenterInfo() {
        p(LT, "downloadCommenterInfo: ...")

        // The request body carries commenterToken, so this step needs the token to have been
        // assigned already.
        val jsonDownloadTask = JsonUploadTask(CommentoUrls.selfUrl(), CommenterInfoBody(this.commenterToken).toJson())

        jsonDownloadTask.onFinishSignal.addListener {
            this.onCommenterInfoDownloaded(this, jsonDownloadTask)
        }

        jsonDownloadTask.setHeaders(CommentoUrls.originHeaders())

        add(jsonDownloadTask)
    }


    /**
     * This is the first step and is called only from doInit.
     */
    private fun downloadCommenterToken() {
        p(LT, "downloadCommenterToken: ...")

        val jsonDownloadTask = ApiCallTask(CommentoUrls.newTokenUrl())

        jsonDownloadTask.setHeaders(CommentoUrls.originHeaders())
        jsonDownloadTask.onFinishSignal.addListener {
            this.onCommenterTokenDownloaded(this, jsonDownloadTask)
        }
        // This ApiCallTask is started explicitly and then added with false and "successive". The
        // JsonUploadTask in downloadCommenterInfo is only added.
        jsonDownloadTask.start()

        add(jsonDownloadTask, false, "successive")
    }

    private fun onCommenterTokenDownloaded(task: SignInWithHuaweiToken, jsonDownloadTask: ApiCallTask) {
        task.handleDownloadCommenterTokenResult(jsonDownloadTask)
    }

    /**
     * Parses the profile. A null result and a non-object result both end with "Error getting
     * profile". A parsed response without success or without a commenter ends with "Profile
     * missing in response".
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
                    // checkNotNull turns the nullable property into a non-null value; the null
                    // test just before it ensures the check passes.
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
     * Reads the token from j.json, which may be null or a non-object. Both cases end in
     * errorFinish with "Error getting token".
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
                        // The token is stored before sendHuaweiCallback because that method reads
                        // the field rather than taking a parameter.
                        this.commenterToken = checkNotNull(tokenResponse.token)

                        sendHuaweiCallback()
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
     * Uses j.jsonObject, so only a null result is rejected as "Not json response". A parsed
     * response with success false ends with its errorMessage, or "Error response" when that is
     * null.
     */
    private fun handleSendHuaweiCallbackResult(j: ApiCallTask) {
        val b = j.isSuccess
        p(LT, "handleSendHuaweiCallbackResult: $b")
        if (!b) return

        val jo = j.jsonObject
        when(jo) {
            null -> errorFinish(RsError("error", "Not json response"))
            else -> {
                val resp = CallbackResponse.fromJson(jo)
                if(!resp.success) {
                    errorFinish(RsError("error", resp.errorMessage ?: "Error response"))
                    return
                }

                this.downloadCommenterInfo()
            }
        }

    }

    /**
     * This is the second step. The URL carries both commenterToken and huaweiIdToken. Unlike the
     * other two requests, no origin headers are set on it.
     */
    private fun sendHuaweiCallback() {
        p(LT, "sendHuaweiCallback: ...")

        val callbackUrl = CommentoUrls.huaweiLoginUrl(commenterToken, huaweiIdToken)

        val sendHuaweiCallbackTask = ApiCallTask(callbackUrl)
        sendHuaweiCallbackTask.start()

        sendHuaweiCallbackTask.onFinishSignal.addListener {
            this.onHuaweiCallbackSent(this, sendHuaweiCallbackTask)
        }

        this.add(sendHuaweiCallbackTask, false, "successive")

    }

    private fun onHuaweiCallbackSent(task: SignInWithHuaweiToken, sendHuaweiCallbackTask: ApiCallTask) {
        task.handleSendHuaweiCallbackResult(sendHuaweiCallbackTask)
    }

    /**
     * Only the first step is started here; the other steps are started from the finish listeners.
     */
    override fun doInit() {
        super.doInit()

        downloadCommenterToken()
    }
}
