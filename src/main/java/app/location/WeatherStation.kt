/*
 * Holds one weather station's id, name, type, distance and coordinates, read from and written to
 * JSON maps. Setters and most methods call assertThread before touching state. The id setter drops
 * a pws: marker, and normalizeId and normalizeName strip leading PWS_ and MID_ prefixes.
 */
package app.location

import app.geometry.CopyrightBar
import app.json.upload.getFloat
import app.json.upload.getString
import app.json.upload.setFloat
import app.json.upload.setString
import app.json.upload.stringify
import app.reporting.Crashlytics as ErrorReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import rs.core.thread.SealableThreadObject
import rs.core.thread.ThreadController

class WeatherStation private constructor(threadController: ThreadController?): SealableThreadObject(threadController) {
    var id: String? = null
        set(value) {
            assertThread()
            field = null
            if (value != null) {
                // When the value contains "pws:", its first four characters are dropped, so
                // "pws:KSFO12" is stored as "KSFO12"; any other value is stored as given, and null
                // stays null.
                val prefixIndex = value.indexOf("pws:")
                field = value
                if (prefixIndex != -1) {
                    field = value.substring(4)
                }
            }
        }

    var name: String? = null
        set(value) {
            assertThread()
            field = value
        }
    /**
     * Defaults to metar, and parseJson also falls back to metar when the JSON has no type; unlike
     * the other fields, it has no thread check.
     */
    var type: String = "metar" // metar, pws, madis
    var distance: Float = Float.NaN
        set(value) {
            assertThread()
            field = value
        }
    var location: CopyrightBar? = null
        set(value) {
            assertThread()
            field = value
        }

    fun copy(): WeatherStation {
        val copy = WeatherStation(threadController)
        copy.id = id
        copy.name = name
        copy.type = type
        copy.location = location?.copy()
        return copy
    }

    fun isIdEmpty(): Boolean {
        assertThread()
        return "".contains(checkNotNull(id))
    }

    fun isPwsOrMadis(): Boolean {
        assertThread()
        return type == "pws" || type == "madis"
    }

    /**
     * Returns false for a null object or a missing id; a missing id also reports the JSON text and
     * an exception to Crashlytics and leaves every field unchanged.
     */
    fun parseJson(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) {
            return false
        }
        val parsedId = json.getString("id")
        if (parsedId == null) {
            ErrorReporter.setCustomKey("json", json.stringify())
            ErrorReporter.recordException(IllegalArgumentException("id is null"))
            return false
        }
        id = parsedId
        type = json.getString("type") ?: "metar"
        name = json.getString("name")
        if (name != null) name = normalizeName(name!!)
        val latitude = json.getFloat("latitude")
        val longitude = json.getFloat("longitude")
        // A location is set only when both coordinates are numbers; otherwise any earlier location
        // stays.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            location = CopyrightBar(latitude, longitude)
        }
        distance = json.getFloat("distance")
        return true
    }

    fun normalizedId(): String? {
        val id = this.id
        if (id != null) {
            return normalizeId(id)
        }
        return id
    }

    override fun toString(): String {
        return "id=$id, name=$name"
    }

    fun displayId() = normalizedId()

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        map.setString("id", id)
        map.setString("name", name)
        map.setString("type", type)
        this.location?.let {
            map.setString("latitude", it.latitude.toString())
            map.setString("longitude", it.longitude.toString())
        }
        map.setFloat("distance", distance)
    }

    companion object {
        /**
         * Builds a station with no thread controller and returns null when parseJson rejects the
         * input.
         */
        fun fromJson(json: JsonObject?): WeatherStation? {
            val station = WeatherStation(null)
            if (!station.parseJson(json)) {
                return null
            }
            return station
        }

        fun normalizeId(input: String): String {
            return stripPrefixes(input)
        }

        fun normalizeName(input: String): String {
            return stripPrefixes(input)
        }

        /**
         * Prefix checks ignore case and run in order, PWS_ before MID_: "pws_MID_ABC" becomes
         * "ABC", while "MID_PWS_ABC" becomes "PWS_ABC".
         */
        fun stripPrefixes(input: String): String {
            var s = input
            if (s.uppercase(Locale.ROOT).indexOf("PWS_") == 0) {
                s = s.substring(4)
            }
            if (s.uppercase(Locale.ROOT).indexOf("MID_") == 0) {
                s = s.substring(4)
            }
            return s
        }
    }
}
