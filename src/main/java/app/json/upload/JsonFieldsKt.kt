package app.json.upload

import kotlinx.serialization.json.JsonElement

/** The field's text, or null when it is missing or JSON null. */
fun JsonElement.getString(name: String): String? = JsonHelper.getString(this, name)

/** NaN when the field is missing or not a number. */
fun JsonElement.getFloat(name: String): Float = JsonHelper.getFloat(this, name)

fun JsonElement.stringify(): String = JsonHelper.serializeElement(this)

/** A null value removes the key. */
fun MutableMap<String, JsonElement>.setString(key: String, value: String?) = JsonHelper.putString(this, key, value)

/** NaN removes the key. */
fun MutableMap<String, JsonElement>.setFloat(key: String, value: Float) = JsonHelper.putFloat(this, key, value)
