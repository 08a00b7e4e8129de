package app.download

import java.net.URLEncoder

object IdEncoder {
    /** Makes an id safe for a url query: "a b/c" gives "a+b%2Fc". */
    fun encode(id: String): String = URLEncoder.encode(id, "UTF-8")
}
