/*
 * Sends requests to the Commento API and turns the replies into model objects. One Retrofit proxy
 * is built per instance. Each public method follows the same steps: fill a request model, turn it
 * into a JSON string with JsonHelper, send it with a blocking execute(), and log the status code.
 * A non-success reply logs its error body and yields null; otherwise the body string is parsed
 * into a JsonObject and passed to the matching model's fromJson. Only SerializationException is
 * caught. Network errors from execute() and any other parse or cast failure reach the caller.
 */
package app.commento

import app.commento.model.BlockCommenterRequest
import app.commento.model.BlockCommenterResponse
import app.commento.model.BlockedCommentersRequest
import app.commento.model.BlockedCommentersResponse
import app.commento.model.CallbackResponse
import app.commento.model.CommentTree
import app.commento.model.CommenterInfoBody
import app.commento.model.DeleteCommentRequest
import app.commento.model.DeleteCommentResponse
import app.commento.model.PostCommentRequest
import app.commento.model.PostCommentResponse
import app.commento.model.ProfileResponse
import app.commento.model.RequestContextRequest
import app.commento.model.RequestContextResponse
import app.commento.model.SubTreeRequest
import app.commento.model.UnblockCommenterRequest
import app.config.AppComponents
import app.download.HttpClientFactory
import app.json.upload.JsonHelper
import app.localization.Localizer
import app.net.Domains
import app.logging.Logger as WebLogger
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class CommentoWebClient {
    /**
     * Built once when the instance is created, so this client keeps the scheme and domain that
     * were current at that moment. Retrofit requires the base URL to end in "/", which "/api/"
     * does. Retrofit tries converter factories in the order they are added. The scalars factory
     * therefore handles the String request bodies and String replies as plain text, and the
     * kotlinx JSON factory only covers other types.
     */
    private val api: CommentoApi = run {
        val json = Json {
            configureJson()
        }
        val contentType = "application/json".toMediaType()
        Retrofit.Builder()
            .client(HttpClientFactory.create())
            .baseUrl(Domains.scheme() + "commento." + AppComponents.domain() + "/api/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
            .create(CommentoApi::class.java)
    }

    /**
     * With ignoreUnknownKeys, server fields that the models do not declare are skipped instead of
     * failing decoding. With encodeDefaults, properties left at their default values are still
     * written out.
     */
    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Returns null on a non-success status, on an empty body, or when the reply cannot be decoded.
     */
    fun blockCommenter(token: String, commenterHex: String, commentHex: String) : BlockCommenterResponse? {
        val request = BlockCommenterRequest().also {
            it.token = token
            it.commenterHex = commenterHex
            it.commentHex = commentHex
        }
        // The model is serialised to a String before the call, so the scalars converter sends it
        // unchanged as the body.
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.block(body = json)
        // Blocks the calling thread until the reply arrives. Retrofit throws IOException here on a
        // network failure, and it is not caught.
        val response = call.execute()
        WebLogger.debug(TAG, "blockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            // Reading the error body with string() consumes it, so it can be read only once.
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "blockCommenter: error " + body.string())
            }
            return null
        }

        return try {
            // Inside the try, the elvis return exits the whole method with null when the reply has
            // no body.
            val body = response.body() ?: return null
            BlockCommenterResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "deleteComment: error parsing response")
            null
        }
    }

    /**
     * Needs only the token and returns the list decoded by BlockedCommentersResponse, or null on
     * any of the failure paths described for blockCommenter.
     */
    fun blockedCommenters(token: String) : BlockedCommentersResponse? {
        val request = BlockedCommentersRequest().also {
            it.token = token
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.blocked(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "blockedCommenters: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "blockedCommenters: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            BlockedCommentersResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "deleteComment: error parsing response")
            null
        }
    }

    /**
     * Deletes the comment identified by commentHex on behalf of the token holder. Null means a
     * failed status, an empty body or a decode error.
     */
    fun deleteComment(token: String, commentHex: String) : DeleteCommentResponse? {
        val request = DeleteCommentRequest().also {
            it.token = token
            it.commentHex = commentHex
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.delete(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "deleteComment: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "deleteComment: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            DeleteCommentResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "deleteComment: error parsing response")
            null
        }
    }

    /**
     * The host comes from the localizer, not from a parameter. If Localizer.current() is null,
     * checkNotNull throws IllegalStateException before any request is sent.
     */
    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): PostCommentResponse? {
        val host = checkNotNull(Localizer.current())

        val request = PostCommentRequest().also {
            // The request carries the formatted value rather than the raw one returned by
            // current().
            it.host = Localizer.format(host)
            it.token = token
            it.path = path
            it.comment = comment
            it.parentCommentHex = parentCommentHex
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.post(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "self: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            PostCommentResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "postComment: error parsing response")
            null
        }
    }

    /**
     * This is the only call that sends no token. The request holds just the comment hex.
     */
    fun requestContext(commentHex: String) : RequestContextResponse? {
        val request = RequestContextRequest().also {
            it.commentHex = commentHex
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.requestContext(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "requestContext: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "requestContext: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            RequestContextResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "requestContext: error parsing response")
            null
        }
    }

    /**
     * Unlike the other calls, the request is built through the constructor instead of by setting
     * fields.
     */
    fun fetchSelf(token: String) : ProfileResponse? {
        val request = CommenterInfoBody(token)
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.self(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "self: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            ProfileResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "self: error parsing response")
            null
        }
    }

    /**
     * Fetches the comments under parentHex for the given path and decodes them into a CommentTree.
     * The same null rules apply as for the other calls.
     */
    fun subTreeCommentList(token: String, path: String, parentHex: String): CommentTree? {
        val request = SubTreeRequest().also {
            it.token = token
            it.path = path
            it.parentHex = parentHex
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.subTree(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "subTreeCommentList: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "subTreeCommentList: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            CommentTree.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "subTreeCommentList: error parsing response")
            null
        }
    }

    /**
     * The reply is decoded as a generic CallbackResponse rather than a type specific to
     * unblocking.
     */
    fun unblockCommenter(token: String, commenterHex: String): CallbackResponse? {
        val request = UnblockCommenterRequest().also {
            it.token = token
            it.commenterHex = commenterHex
        }
        val json = JsonHelper.serializeElement(request.toJson())
        val call = api.unblock(body = json)
        val response = call.execute()
        WebLogger.debug(TAG, "unblockCommenter: response code=" + response.code())
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                WebLogger.debug(TAG, "unblockCommenter: error " + body.string())
            }
            return null
        }

        return try {
            val body = response.body() ?: return null
            CallbackResponse.fromJson(JsonHelper.parseElement(body) as JsonObject)
        } catch (e: SerializationException) {
            WebLogger.error(TAG, "deleteComment: error parsing response")
            null
        }
    }

    private companion object {
        /**
         * Prefix for every debug and error line that this client logs.
         */
        private const val TAG = "CommentoWebClient"
    }
}
