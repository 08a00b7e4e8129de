/*
 * Collects request fields through setters, and build turns them into a JSON object. The setters
 * can be called in any order, and build can run repeatedly.
 */
package commentmodel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The request for one page of a landscape's root comments. */
class RootCommentsRequestBuilder {
    private var commenterToken: String? = null
    private var landscapeUrl: String? = null
    /**
     * Defaults when unset: page 1, size 0.
     */
    private var pageNumber = 1
    private var pageSize = 0
    private var sortOrder: String? = null

    fun setCommenterToken(value: String) {
        commenterToken = value
    }

    fun setLandscapeUrl(value: String) {
        landscapeUrl = value
    }

    fun setPageNumber(value: Int) {
        pageNumber = value
    }

    fun setPageSize(value: Int) {
        pageSize = value
    }

    fun setSortOrder(value: String) {
        sortOrder = value
    }

    fun build(): JsonObject = buildJsonObject {
        // Unset text fields go out as JSON nulls, not omitted, and the landscape URL is sent under
        // the key path.
        put("commenterToken", commenterToken)
        put("path", landscapeUrl)
        put("pageNumber", pageNumber)
        put("pageSize", pageSize)
        put("sortOrder", sortOrder)
    }
}
