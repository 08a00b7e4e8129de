package json

import org.json.JSONObject

object JsonUtils {
    /** Null when the field is missing or JSON null. */
    fun getStringField(obj: JSONObject, name: String): String? = if (obj.isNull(name)) null else obj.getString(name)
}
