package d8

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.InputStream

/** Reads locale data: a JSON object from text keys to their translations. */
object LocaleLoader {
    /** Tells which raw resource holds the data of a locale. */
    abstract class ResourceProvider {
        /** The data of locales that have none of their own. */
        abstract fun getDefaultResId(): Int

        abstract fun getResId(locale: String): Int?
    }

    @JvmStatic
    fun read(input: InputStream): Map<String, String> {
        val text = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }
}
