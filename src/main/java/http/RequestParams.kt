package http

/**
 * Query parameters that go with every request to a server, in their order.
 */
class RequestParams(private val values: Map<String, String>) {
    fun keys(): Set<String> = values.keys

    fun get(key: String): String? = values[key]
}
