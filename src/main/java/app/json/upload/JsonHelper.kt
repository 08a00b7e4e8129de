/*
 * Reads, writes and converts kotlinx JsonElement trees for the upload code. All parsing goes
 * through one lenient decoder, which either throws (parseElement, parseJsonObject) or records the
 * failure in a ParseResult (tryParse and its wrappers). The getters take a possibly null element
 * that must be an object; the OrDefault variants also accept JsonNull. When a key is missing or
 * its value won't convert, they fall back to null, NaN or a caller's default. The setters edit a
 * plain mutable map, such as one from toMutableMap or addObject, and a null or NaN value usually
 * removes the key, so a later getter sees it as absent.
 */
package app.json.upload

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonHelper {
    /**
     * When built by tryParse, exactly one of the two is set: element on success, error on failure.
     */
    class ParseResult(val element: JsonElement? = null, val error: Exception? = null)

    @JvmStatic
    fun tryParse(value: String?): ParseResult? {
        /**
         * A null input gives a null result rather than a ParseResult, so callers can tell having
         * nothing to parse apart from a failed parse.
         */
        if (value == null)
            return null
        
        /**
         * Malformed text makes the lenient decoder throw, and any Exception is stored in error
         * instead of propagating.
         */
        return try {
            ParseResult(element = parseElement(value))
        } catch (ex: SerializationException) {
            ParseResult(error = ex)
        } catch (ex: IllegalStateException) {
            ParseResult(error = ex)
        } catch (ex: Exception) {
            ParseResult(error = ex)
        }
    }

    @JvmStatic
    fun parseJsonObjectSafe(value: String?): JsonObject? {
        // Only a parse failure becomes null here: text that parses to something other than an
        // object makes jsonObject throw IllegalArgumentException, and parseJsonArray behaves the
        // same way for arrays.
        return tryParse(value)?.element?.jsonObject
    }

    @JvmStatic
    fun parseJsonArray(value: String?): JsonArray? {
        return tryParse(value)?.element?.jsonArray
    }

    @JvmStatic
    fun getString(element: JsonElement?, name: String): String? {
        // contentOrNull gives null for a JSON null and the raw text for numbers and booleans, so
        // {"n":5} yields "5"; a nested object or array under name makes jsonPrimitive throw.
        return element?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull
    }

    @JvmStatic
    fun getJsonArray(element: JsonElement?, name: String): JsonArray? {
        return element?.jsonObject?.get(name)?.jsonArray
    }

    fun getElementAtPath(element: JsonElement?, path: String): JsonElement? {
        val index = path.indexOf("/")
        if (index != -1) {
            val parent = path.substring(0, index)
            val key = path.substring(index + 1)
            // Only the first slash splits the path, and the rest recurses through getElementAtPath.
            // For "a/b/c" that is a, then "b/c" inside it, then c. A JsonNull step ends the walk
            // with null.
            return getElementAtPath(getObjectAtPath(element, parent), key)
        }

        // The last segment is looked up with no type check, so the result can be any element kind,
        // including JsonNull; a missing key gives null.
        return element?.jsonObject?.get(path)
    }

    @JvmStatic
    fun getObjectAtPath(element: JsonElement?, path: String): JsonObject? {
        val found = getElementAtPath(element, path) ?: return null
        // JsonNull is filtered out because jsonObject would throw on it, while a primitive or
        // array found at the path still throws.
        if (found is JsonNull)
            return null

        return found.jsonObject
    }

    @JvmStatic
    fun hasField(element: JsonElement?, name: String): Boolean {
        if (element == null)
            return false
        if (element is JsonNull)
            return false

        // A key whose value is a JSON null still counts as present, since get returns JsonNull
        // rather than null.
        return element.jsonObject.get(name) != null
    }

    @JvmStatic
    fun getStringOrDefault(element: JsonElement?, name: String, default: String): String {
        // JsonNull is itself a JsonPrimitive, so without this check jsonObject would throw; with
        // it, a null parent reads as a missing field. The other OrDefault getters and
        // getBooleanOrNull use the same pattern.
        if (element is JsonNull)
            return default

        return element?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull ?: default
    }

    @JvmStatic
    fun getFloatOrDefault(element: JsonElement?, name: String, default: Float): Float {
        if (element is JsonNull)
            return default

        return element?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: default
    }

    @JvmStatic
    fun getIntOrDefault(element: JsonElement?, name: String, default: Int): Int {
        if (element is JsonNull)
            return default

        // intOrNull parses the primitive's text, so both "12" and 12 give 12, while 3.5 or a
        // number outside the Int range falls back to default.
        return element?.jsonObject?.get(name)?.jsonPrimitive?.intOrNull ?: default
    }

    @JvmStatic
    fun getLongOrDefault(element: JsonElement?, name: String, default: Long): Long {
        if (element is JsonNull)
            return default

        return element?.jsonObject?.get(name)?.jsonPrimitive?.longOrNull ?: default
    }

    fun isNonEmpty(element: JsonElement?): Boolean {
        if (element == null)
            return false

        // There is no JsonNull check here, unlike in the getters, so a non-null element must be an
        // object or jsonObject throws.
        val obj = element.jsonObject
        return obj.size != 0
    }

    @JvmStatic
    fun getFloat(element: JsonElement?, name: String): Float {
        // NaN marks a missing or non-numeric value, matching putFloat and putDouble, which remove
        // the key when given NaN.
        return element?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: Float.NaN
    }

    @JvmStatic
    fun getDouble(element: JsonElement?, name: String): Double {
        return element?.jsonObject?.get(name)?.jsonPrimitive?.doubleOrNull ?: Double.NaN
    }

    @JvmStatic
    fun getBoolean(element: JsonElement?, name: String, default: Boolean = false): Boolean {
        // default is a non-null Boolean here, so getBooleanOrNull always returns a value and
        // checkNotNull only narrows the type.
        return checkNotNull(getBooleanOrNull(element, name, default))
    }

    @JvmStatic
    fun getBooleanOrNull(element: JsonElement?, name: String, default: Boolean? = null): Boolean? {
        if (element is JsonNull)
            return default

        return element?.jsonObject?.get(name)?.jsonPrimitive?.booleanOrNull ?: default
    }

    @JvmStatic
    fun parseElement(text: String): JsonElement {
        // isLenient lets the decoder accept input that strict JSON rejects, such as unquoted keys
        // and strings; malformed text still throws SerializationException.
        return jsonDecoder.parseToJsonElement(text)
    }

    @JvmStatic
    fun parseJsonObject(text: String): JsonObject {
        return parseElement(text).jsonObject
    }

    @JvmStatic
    fun parseJsonObjectNullable(value: String?): JsonObject? {
        return if (value == null) null else parseJsonObject(value)
    }

    @JvmStatic
    fun encodeElement(e: JsonElement): String {
        // Accepts only an object, because jsonObject throws on any other element; serializeElement
        // handles arbitrary elements and null.
        return jsonEncoder.encodeToString(JsonElement.serializer(), e.jsonObject)
    }

    @JvmStatic
    fun encodeElementNullable(value: JsonElement?): String? {
        return if (value == null) null else encodeElement(value)
    }

    @JvmStatic
    fun serializeElement(value: JsonElement?): String {
        // A null value is written as the JSON literal null, and any element kind is accepted.
        return if (value == null) "null" else jsonWriter.encodeToString(JsonElement.serializer(), value)
    }

    private val jsonWriter = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val jsonEncoder = Json {
        coerceInputValues = true
    }

    /**
     * parseElement uses this decoder, so tryParse, the parse helpers and JsonParseTask all share
     * its lenient setting.
     */
    private val jsonDecoder = Json {
        isLenient = true
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) {
        // A null value removes the key rather than storing JsonNull; putArray and putString follow
        // the same rule.
        if (value != null)
            map.put(key, value)
        else
            map.remove(key)
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) {
        if (value != null)
            map.put(key, value)
        else
            map.remove(key)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null)
            map.remove(key)
        else
            map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
        // Unlike putString and putObject, a null Boolean is stored as an explicit JsonNull, so
        // hasField still reports the key and getBooleanOrNull returns its default.
        if (value == null)
            map.put(key, JsonNull)
        else
            map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putIntIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Int, source: Int) {
        // An equal value leaves any existing entry untouched rather than removing it: value 5 with
        // source 5 writes nothing, while value 6 writes 6.
        if (value != source)
            map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putLongIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Long, sourceValue: Long) {
        if (value != sourceValue)
            map.put(key, JsonPrimitive(value))
    }

    @JvmStatic
    fun putBooleanIfChanged(map: MutableMap<String, JsonElement>, key: String, value: Boolean, sourceValue: Boolean) {
        // Here an unchanged value removes the key, unlike putIntIfChanged and putLongIfChanged,
        // which leave the map alone.
        if (value == sourceValue)
            map.remove(key)
        else
            map.put(key, JsonPrimitive(value))
    }

    // The number is stored as a string primitive
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // NaN removes the key, so getFloat reads it back as NaN; 1.5f is stored as the string
        // "1.5", which floatOrNull still parses.
        if (value.isNaN())
            map.remove(key)
        else
            map.put(key, JsonPrimitive(value.toString()))
    }

    // The number is stored as a string primitive
    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        if (value.isNaN())
            map.remove(key)
        else
            map.put(key, JsonPrimitive(value.toString()))
    }

    fun addObject(parentMap: MutableMap<String, JsonElement>, name: String): MutableMap<String, JsonElement> {
        val result = mutableMapOf<String, JsonElement>()
        // Stores a JsonObject built over a new empty map under name, replacing any earlier entry,
        // and returns that map for the caller to fill.
        putObject(parentMap, name, JsonObject(result))
        return result
    }

    fun toMutableMap(obj: JsonObject?): MutableMap<String, JsonElement> {
        // Entries are copied into a new map, so edits to the result never change obj, though the
        // element values are shared; a null obj gives an empty map.
        val result = mutableMapOf<String, JsonElement>()
        if (obj == null)
            return result

        obj.forEach {
            result[it.key] = it.value
        }

        return result
    }
}
