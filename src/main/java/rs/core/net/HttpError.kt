package rs.core.net

import rs.core.RsError

/**
 * A server's answer with a status code outside 2xx, such as 404.
 */
class HttpError(val statusCode: Int, message: String?, url: String) :
    RsError("httpError", message, "status=$statusCode, url=$url")
