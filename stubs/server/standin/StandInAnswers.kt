/*
 * Stand-in for the app's servers: the answers of [StandInServer], in the formats that the app's
 * parsers read, with only the fields they use. Weather is computed from the request (place, time,
 * provider, units); places, landscapes and files come from the data folder; comments, blocked
 * commenters and weather reports are kept while the server runs.
 */
package server.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

class StandInAnswers(private val dataDir: File) {
    class Answer(val status: Int, val type: String, val body: ByteArray)

    private class Place(row: List<String>) {
        val id = row[0]
        val name = row[1]
        val path = row[2]
        val latitude = row[3].toDouble()
        val longitude = row[4].toDouble()
        val timeZone = row[5]
        val city = row.getOrNull(6)?.ifEmpty { null }
        val station = row.getOrNull(7)?.ifEmpty { null }
        /** Geonames' path of ids, country first, as the app reads a place's path. */
        val ids = row[8] + "/" + id
    }

    private class Comment(val hex: String, val parentHex: String, val commenterHex: String, val path: String,
                          val markdown: String, val creationDate: String)

    private val places = table("places.tsv").map { Place(it) }
    private val comments = ArrayList<Comment>()
    private val commenters = HashMap<String, String>()
    private val blocked = HashMap<String, MutableSet<String>>()
    private val reports = HashMap<String, String>()
    private val downloads = HashMap<String, Int>()
    private val landscapeRequests = HashMap<String, Int>()
    private val radarTokens = HashSet<String>()

    private fun table(name: String): List<List<String>> = File(dataDir, name).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    @Synchronized
    fun answer(exchange: HttpExchange): Answer {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = exchange.requestURI.rawPath
        val query = parse(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().decodeToString()
        val server = host.substringBefore('.')
        return when {
            server == "api" && path == "/weather" -> weather(query)
            server == "api" && path == "/location" -> location(query)
            server == "api" && path == "/report_weather" -> report(parse(body))
            server == "landscape" && path == "/api/showcase" -> showcase(query)
            server == "landscape" && path == "/api/randomize_landscape" -> randomLandscape(query)
            server == "landscape" && path.startsWith("/l/") -> landscapeFile(path.removePrefix("/l/"))
            server == "appdata" -> file(File(dataDir, "appdata"), path)
            server == "commento" && path.startsWith("/api/oauth/") -> json(signIn(query))
            server == "commento" && path.startsWith("/api/") -> json(comment(path.removePrefix("/api/"), Json.parse(body)))
            server == "config" && path.endsWith(".json") -> configFiles.add(path.substringAfterLast('/'))
                .let { json(buildJsonObject { put("root_domain", host.substringAfter('.')) }) }
            path.endsWith("/authorize/token") -> radarToken(query)
            path.endsWith("/api/v1/capabilities") || path.contains("/api/v1/image/") -> radar(exchange, path)
            else -> notFound()
        }
    }

    private fun parse(text: String?): Map<String, String> = (text ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun json(json: JsonElement) = Answer(200, "application/json", json.toString().toByteArray())

    private fun notFound() = Answer(404, "text/plain", "Not found".toByteArray())

    private fun file(root: File, path: String): Answer {
        val file = File(root, path).canonicalFile
        if (!file.path.startsWith(root.canonicalPath) || !file.isFile) return notFound()
        val type = when (file.extension) {
            "jpg" -> "image/jpeg"
            "png" -> "image/png"
            "json", "ywlj" -> "application/json"
            else -> "application/octet-stream"
        }
        return Answer(200, type, file.readBytes())
    }

    // Weather: a climate from the latitude and the season, a day from the sun's hour at the
    // longitude, sky and wind from the place and the three-hour slot; a recent report of the place
    // shows in the current sky.

    private fun weather(query: Map<String, String>): Answer {
        val place = findPlace(query["location"]) ?: return notFound()
        val request = query["request"] ?: "current"
        val provider = query["provider"] ?: "stand-in"
        val units = query["units"]
        val now = System.currentTimeMillis()
        val step = when (request) { "nowcasting" -> 10 * MINUTE; "current" -> 30 * MINUTE; else -> 3 * HOUR }
        val json = buildJsonObject {
            put("provider", provider)
            putJsonObject("updateTime") { put("value", formatTime(now)) }
            putJsonObject("lastUpdateTime") { put("value", formatTime(now - now % step)) }
            putJsonObject("nextUpdateTime") { put("value", formatTime(now - now % step + step)) }
            query["station"]?.let { putJsonObject("station") { put("id", it) } }
            put("expireAgeSec", step / 1000)
            if (request == "current") {
                values(place, now, provider, units, reports[place.id]).forEach { (k, v) -> put(k, v) }
                alerts(place, now, provider)?.let { put("alerts", it) }
            } else {
                val first = now - now % step
                val count = if (request == "nowcasting") 12 else 7 * 8
                putJsonObject("intervals") {
                    putJsonArray("interval") {
                        for (i in 0 until count) {
                            val time = first + i * step
                            add(buildJsonObject {
                                put("start", formatTime(time))
                                values(place, time + step / 2, provider, units, null).forEach { (k, v) -> put(k, v) }
                            })
                        }
                    }
                    put("finish", formatTime(first + count * step))
                }
            }
        }
        return json(json)
    }

    private fun values(place: Place, time: Long, provider: String, units: String?, report: String?): Map<String, JsonElement> {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = time }
        val season = cos(2 * PI * (calendar.get(Calendar.DAY_OF_YEAR) - 196) / 365.0) * (if (place.latitude < 0) -1 else 1)
        val hour = ((time % DAY) / HOUR.toDouble() + place.longitude / 15 + 24) % 24
        val slot = hash(place.id + "/" + time / (3 * HOUR))
        var temperature = 28 - 0.45 * abs(place.latitude) + 0.25 * abs(place.latitude) * season +
            5 * cos(2 * PI * (hour - 15) / 24) + (hash(provider) % 3 - 1) * 0.5
        val humidity = 60 + 25 * cos(2 * PI * (hour - 4) / 24)
        var wind = 1 + slot % 80 / 10.0
        var clouds = listOf("clear", "partlyCloudy", "overcast")[slot / 80 % 3]
        var precipitation = if (clouds == "overcast" && slot / 240 % 5 < 2) (if (temperature <= 0) "snow" else "rain") else "no"
        when (report) {
            "clear", "partlyCloudy", "overcast" -> { clouds = report; precipitation = "no" }
            "rain", "snow", "thunderstorm" -> { clouds = "overcast"; precipitation = report }
        }
        val feelsLike = if (temperature < 10) temperature - 0.7 * wind else temperature
        val imperial = units == "us" || units == "imperial"
        if (imperial) wind *= 2.237
        fun temp(c: Double) = if (imperial) c * 9 / 5 + 32 else c
        temperature = temp(temperature)
        fun value(v: Double) = buildJsonObject { put("value", (v * 10).roundToInt() / 10.0) }
        return linkedMapOf(
            "temperature" to value(temperature),
            "feelsLike" to value(temp(feelsLike)),
            "humidity" to value(humidity),
            "pressure" to value(1013 + 12 * cos(2 * PI * (slot % 100) / 100)),
            "windSpeed" to value(wind),
            "windDirection" to value((slot * 7 % 360).toDouble()),
            "clouds" to JsonPrimitive(clouds),
            "precipitation" to JsonPrimitive(precipitation),
            // A chance is a fraction (0.35 for 35%), as the app's precipitation chance reads it.
            "precipitationChance" to buildJsonObject { put("value", (if (precipitation == "no") slot % 30 else 60 + slot % 40) / 100.0) },
        )
    }

    // Alerts: a frost or wind warning when the place's own weather of the next three days,
    // as this server computes it, has a slot at or below 0 °C or with a wind of 6 m/s or more.

    private fun alerts(place: Place, now: Long, provider: String): JsonObject? {
        val first = now - now % (3 * HOUR)
        val slots = (0 until 24).map { first + it * 3 * HOUR }
            .map { it to values(place, it + 3 * HOUR / 2, provider, null, null) }
        fun number(v: Map<String, JsonElement>, name: String) = (v.getValue(name).jsonObject["value"] as JsonPrimitive).content.toDouble()
        val items = ArrayList<JsonObject>()
        fun warn(kind: String, severity: String, headline: String, hit: (Map<String, JsonElement>) -> Boolean) {
            val found = slots.filter { hit(it.second) }
            if (found.isEmpty()) return
            items.add(buildJsonObject {
                put("id", kind + "-" + place.id + "-" + found.first().first / (3 * HOUR))
                put("headline", headline)
                put("overview", "$headline from ${formatTime(found.first().first)} to ${formatTime(found.last().first + 3 * HOUR)} (GMT)")
                put("source", "Stand-in weather service")
                put("severity", severity)
                put("iconId", kind)
                putJsonArray("areas") { add(JsonPrimitive(place.name)) }
            })
        }
        warn("frost", "moderate", "Frost warning") { number(it, "temperature") <= 0 }
        warn("wind", "minor", "Wind advisory") { number(it, "windSpeed") >= 6 }
        if (items.isEmpty()) return null
        return buildJsonObject {
            put("title", "Weather alerts")
            putJsonObject("source") { put("id", "stand-in"); put("name", "Stand-in weather service") }
            put("items", JsonArray(items))
        }
    }

    private fun report(form: Map<String, String>): Answer {
        val place = findPlace(form["locationId"]) ?: nearest(form["lat"]?.toDoubleOrNull(), form["lon"]?.toDoubleOrNull())
            ?: return Answer(400, "text/plain", "No location".toByteArray())
        reports[place.id] = form["weather"] ?: ""
        return json(buildJsonObject { put("success", true) })
    }

    /** The weather last reported for the place of [locationId], null when none. */
    @Synchronized
    fun reportOf(locationId: String): String? = findPlace(locationId)?.let { reports[it.id] }

    /** How often the landscape file [path] ("<short id>/<name>") was asked for. */
    @Synchronized
    fun requestsOf(path: String): Int = landscapeRequests[path] ?: 0

    /** The names of the config files asked for, in order. */
    val configFiles: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    // Places: by id, by the nearest coordinates, or searched by name ("query").

    private fun findPlace(id: String?): Place? = id?.removePrefix("gn:")?.let { key -> places.firstOrNull { it.id == key } }

    private fun nearest(lat: Double?, lon: Double?): Place? {
        if (lat == null || lon == null) return null
        return places.filter { it.city == null }.minByOrNull { (it.latitude - lat).let { d -> d * d } + (it.longitude - lon).let { d -> d * d } }
    }

    private fun location(query: Map<String, String>): Answer {
        query["query"]?.let { text ->
            val words = text.trim().lowercase()
            val found = places.filter { it.name.lowercase().startsWith(words) || (it.name + ", " + it.path).lowercase().contains(words) }
            return json(buildJsonObject { put("items", JsonArray(found.map { placeJson(it) })) })
        }
        val place = findPlace(query["id"]) ?: nearest(query["lat"]?.toDoubleOrNull(), query["lon"]?.toDoubleOrNull())
            ?: return notFound()
        return json(buildJsonObject { put("l", placeJson(place)) })
    }

    private fun placeJson(place: Place): JsonObject = buildJsonObject {
        put("id", place.id)
        put("name", place.name)
        put("path", place.ids)
        put("description", place.path)
        place.city?.let { city ->
            put("city", city)
            findPlace(city)?.let { put("e_city_digest", digest(it)) }
        }
        put("e_digest", digest(place))
        put("latitude", place.latitude)
        put("longitude", place.longitude)
        put("e_time_zone", place.timeZone)
        place.station?.let { put("icao_id", it) }
    }

    private fun digest(place: Place) = sha(place.id + place.name + place.path + place.latitude + place.longitude).take(12)

    // Landscapes: the showcase groups of landscapes.tsv, files of data/landscape/<id>/.

    private fun showcase(query: Map<String, String>): Answer {
        val rows = table("landscapes.tsv")
        val stamp = formatTime(File(dataDir, "landscapes.tsv").lastModified())
        if (query["version_only"] == "true") return json(buildJsonObject { put("versionTimestamp", stamp) })
        val groups = rows.groupBy { it[0] }
        return json(buildJsonObject {
            put("versionTimestamp", stamp)
            put("totalGroupCount", groups.size)
            putJsonArray("groups") {
                for ((id, landscapes) in groups) add(buildJsonObject {
                    put("id", id.toLong())
                    put("name", landscapes[0][1])
                    put("isPremium", landscapes[0][2].toBoolean())
                    putJsonArray("landscapes") {
                        for (row in landscapes) add(buildJsonObject {
                            put("id", row[3].toInt())
                            put("name", row[4])
                            put("version", row[5].toInt())
                            put("isPremium", row[6].toBoolean())
                            put("isWithWater", row[8].toBoolean())
                            put("downloads", downloads[row[3]] ?: 0)
                            putJsonArray("views") { row[7].split(',').forEach { add(JsonPrimitive(it)) } }
                        })
                    }
                })
            }
        })
    }

    private fun randomLandscape(query: Map<String, String>): Answer {
        val ids = table("landscapes.tsv").map { it[3] }.filter { it != query["current"] }
        if (ids.isEmpty()) return notFound()
        val counter = query["counter"]?.toIntOrNull() ?: 0
        return json(buildJsonObject { put("id", ids[(hash(query["current"] ?: "") + counter) % ids.size]) })
    }

    private fun landscapeFile(path: String): Answer {
        landscapeRequests[path] = (landscapeRequests[path] ?: 0) + 1
        if (path.substringBefore('/') in failingLandscapes) return Answer(503, "text/plain", "Unavailable".toByteArray())
        val answer = file(File(dataDir, "landscape"), path)
        if (answer.status == 200 && path.endsWith("/photo.jpg")) path.substringBefore('/').let { downloads[it] = (downloads[it] ?: 0) + 1 }
        return answer
    }

    // Comments: the commenter is known by a hex made from the token.

    private fun comment(call: String, request: JsonObject): JsonObject {
        val token = request.string("commenterToken")
        val me = token?.let { sha(it).take(16).also { hex -> commenters.getOrPut(hex) { "Commenter " + hex.take(4) } } }
        fun fail(message: String) = buildJsonObject { put("success", false); put("message", message) }
        fun ok(fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("success", true); fill() }
        return when (call) {
            "commenter/self" -> if (me == null) fail("Sign in first") else ok { put("commenter", commenterJson(me)) }
            "comment/new" -> {
                val text = request.string("markdown")
                if (me == null || text.isNullOrBlank()) return fail("Sign in and write a comment")
                val parent = request.string("parentHex") ?: "root"
                if (parent != "root" && comments.none { it.hex == parent }) return fail("No such comment")
                val comment = Comment(sha(me + text + comments.size).take(16), parent, me, request.string("path") ?: "",
                    text, isoTime(System.currentTimeMillis()))
                comments.add(comment)
                ok { put("commentHex", comment.hex); put("html", html(text)) }
            }
            "comment/delete" -> {
                val comment = comments.firstOrNull { it.hex == request.string("commentHex") } ?: return fail("No such comment")
                if (comment.commenterHex != me) return fail("Not your comment")
                comments.removeAll { it.hex == comment.hex || it.parentHex == comment.hex }
                ok()
            }
            "comment/context" -> comments.firstOrNull { it.hex == request.string("commentHex") }
                ?.let { c -> ok { put("parentHex", c.parentHex) } } ?: fail("No such comment")
            "comment/subtree" -> {
                val path = request.string("path") ?: ""
                val hidden = me?.let { blocked[it] } ?: emptySet<String>()
                val shown = comments.filter { it.path == path && it.parentHex == (request.string("parentHex") ?: "root") && it.commenterHex !in hidden }
                ok {
                    put("comments", JsonArray(shown.map { c -> buildJsonObject {
                        put("commentHex", c.hex); put("parentHex", c.parentHex); put("commenterHex", c.commenterHex)
                        put("markdown", c.markdown); put("html", html(c.markdown)); put("creationDate", c.creationDate)
                    } }))
                    putJsonObject("commenters") { shown.map { it.commenterHex }.distinct().forEach { put(it, commenterJson(it)) } }
                    put("totalCount", comments.count { it.path == path && it.parentHex == "root" && it.commenterHex !in hidden })
                    // No commenter is ever a moderator here: the flag is always false, whoever
                    // asks and whatever the path.
                    put("isModerator", false)
                }
            }
            "commenter/ban", "commenter/unban" -> {
                val other = request.string("commenterHex") ?: comments.firstOrNull { it.hex == request.string("commentHex") }?.commenterHex
                if (me == null || other == null) return fail("Sign in and name the commenter")
                val set = blocked.getOrPut(me) { HashSet() }
                if (call == "commenter/ban") set.add(other) else set.remove(other)
                ok()
            }
            "commenter/banned" -> if (me == null) fail("Sign in first") else
                ok { put("commenters", JsonArray((blocked[me] ?: emptySet()).map { commenterJson(it) })) }
            "commenter/token/new" -> ok { put("commenterToken", sha("token" + System.nanoTime() + commenters.size)) }
            "comment/rootlist" -> rootList(request, me)
            else -> fail("Unknown call")
        }
    }

    // A sign-in callback ties the commenter's token to the account that the access token names.
    private fun signIn(query: Map<String, String>): JsonObject {
        val token = query["commenterToken"]
        val account = query["googleAccessToken"] ?: query["idToken"]
        // Unlike a real sign-in, the access or id token is never checked with whoever issued it:
        // any request that carries both a commenter token and one of those two values succeeds.
        if (token == null || account == null) return buildJsonObject { put("success", false) }
        // The commenter keyed by the first 16 hex digits of the commenter token's SHA-1 takes the
        // URL-decoded access token text itself as their display name, which commenterJson later
        // returns as "name".
        commenters[sha(token).take(16)] = java.net.URLDecoder.decode(account, "UTF-8")
        return buildJsonObject { put("success", true) }
    }

    // A page of a landscape's root comments, newest first, with all their replies.
    private fun rootList(request: JsonObject, me: String?): JsonObject {
        val path = request.string("path") ?: ""
        val hidden = me?.let { blocked[it] } ?: emptySet<String>()
        val shown = comments.filter { it.path == path && it.commenterHex !in hidden }
        val size = (request["pageSize"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 50
        val page = (request["pageNumber"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 1
        val roots = shown.filter { it.parentHex == "root" }.reversed().drop((page - 1) * size).take(size)
        val out = ArrayList<Comment>()
        fun add(c: Comment) {
            out.add(c)
            shown.filter { it.parentHex == c.hex }.forEach { add(it) }
        }
        roots.forEach { add(it) }
        return buildJsonObject {
            put("success", true)
            put("comments", JsonArray(out.map { c -> buildJsonObject {
                put("commentHex", c.hex); put("parentHex", c.parentHex); put("commenterHex", c.commenterHex)
                put("markdown", c.markdown); put("html", html(c.markdown)); put("creationDate", c.creationDate)
            } }))
            putJsonObject("commenters") { out.map { it.commenterHex }.distinct().forEach { put(it, commenterJson(it)) } }
            put("totalCount", shown.count { it.parentHex == "root" })
            put("isModerator", false)
        }
    }

    private fun commenterJson(hex: String) = buildJsonObject { put("commenterHex", hex); put("name", commenters[hex] ?: "Commenter") }

    /**
     * No markdown is rendered, unlike a comments server that turns markdown into HTML: the text is
     * only escaped for &, < and > and wrapped in one paragraph, so "**a** <b>" comes back as
     * "<p>**a** &lt;b&gt;</p>".
     */
    private fun html(text: String) = "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // Radar: a token for the user, then, with it, the radar times of the last two hours and the
    // next hour, and tiles.

    private fun radarToken(query: Map<String, String>): Answer {
        // Any user name, or none at all, gets a token: no password or client secret is checked,
        // and the nanosecond clock makes each token different.
        val token = sha((query["username"] ?: query["user"] ?: "") + System.nanoTime())
        radarTokens.add(token)
        // The answer says the token lasts 3600 seconds, but radarTokens never drops an entry, so
        // every token this server has issued is accepted until the server stops.
        return json(buildJsonObject { put("access_token", token); put("expires_in", 3600) })
    }

    private fun radar(exchange: HttpExchange, path: String): Answer {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in radarTokens) return Answer(401, "text/plain", "Unauthorized".toByteArray())
        if (path.contains("/api/v1/image/")) return radarTile(path.substringAfter("/api/v1/image/").split('/'))
        val now = System.currentTimeMillis()
        val last = now - now % (10 * MINUTE)
        return json(buildJsonObject {
            putJsonArray("images") {
                add(buildJsonObject {
                    put("id", 1)
                    put("title", "Precipitation")
                    putJsonObject("times") {
                        put("updated", formatTime(last))
                        put("current", 12)
                        put("available", buildJsonArray { for (i in -12..6) add(JsonPrimitive(formatTime(last + i * 10 * MINUTE))) })
                    }
                    putJsonObject("extent") {
                        put("minLat", -85.0); put("maxLat", 85.0); put("minLon", -180.0); put("maxLon", 180.0)
                        put("minZoom", 1); put("maxZoom", 10)
                    }
                })
            }
        })
    }

    /**
     * A radar tile, image/time/z/x/y: rain cells that drift east with the time, drawn where they
     * fall in the tile (Web Mercator), transparent elsewhere.
     */
    private fun radarTile(parts: List<String>): Answer {
        if (parts.size != 5) return notFound()
        val z = parts[2].toIntOrNull() ?: return notFound()
        val x = parts[3].toIntOrNull() ?: return notFound()
        val y = parts[4].toIntOrNull() ?: return notFound()
        val hours = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
            .parse(parts[1])!!.time / HOUR.toDouble() }.getOrElse { return Answer(400, "text/plain", "Invalid date format".toByteArray()) }
        val image = java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val world = 256.0 * (1 shl z)
        for (py in 0 until 256) {
            val lat = Math.toDegrees(kotlin.math.atan(kotlin.math.sinh(PI * (1 - 2 * (y * 256 + py) / world))))
            for (px in 0 until 256) {
                val lon = (x * 256 + px) / world * 360 - 180 - hours * 0.5
                val rain = kotlin.math.sin(lat * 0.35) * cos(lon * 0.3) + 0.4 * kotlin.math.sin(lat * 1.1 + lon * 0.9)
                if (rain > 0.5) {
                    val level = ((rain - 0.5) / 0.9).coerceIn(0.0, 1.0)
                    image.setRGB(px, py, (0xb0 shl 24) or ((255 * level).toInt() shl 16) or ((200 * (1 - level)).toInt() + 55 shl 8) or 40)
                }
            }
        }
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        return Answer(200, "image/png", out.toByteArray())
    }

    private object Json {
        fun parse(text: String): JsonObject = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(text).jsonObject }
            .getOrDefault(JsonObject(emptyMap()))
    }

    companion object {
        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
        private const val DAY = 24 * HOUR

        private fun formatTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(time)

        private fun sha(text: String): String = MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

        private fun hash(text: String): Int = sha(text).take(7).toInt(16)
    }

    /** Ids of the places whose weather is not answered for now: its downloads wait. */
    val heldWeather: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** Waits while [exchange] asks for the weather of a place held back (before [answer], so the other answers go on). */
    fun waitIfHeld(exchange: HttpExchange) {
        while (exchange.requestURI.path == "/weather" && parse(exchange.requestURI.rawQuery)["location"]?.removePrefix("gn:") in heldWeather) Thread.sleep(50)
    }

    /** Short ids of the landscapes whose files are answered with an error (503) for now. */
    val failingLandscapes: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** The kept comments on [path] ("/l/<short id>"), as "<commenter name>: <text>". */
    @Synchronized
    fun commentsOn(path: String): List<String> = comments.filter { it.path == path }.map { (commenters[it.commenterHex] ?: "") + ": " + it.markdown }

    // The threads that the server holds at its start (comments.tsv), if any.
    init {
        if (File(dataDir, "comments.tsv").exists()) table("comments.tsv").forEach { (hex, parent, name, path, text) ->
            val commenter = sha(name).take(16)
            commenters[commenter] = name
            // Comments loaded from comments.tsv all carry the epoch's start, time 0 in UTC, as
            // their creation date; their commenter hex is made from the name rather than from a
            // token, so no token maps to them.
            comments.add(Comment(hex, parent, commenter, path, text, isoTime(0)))
        }
    }

    // Comment dates as the comments server writes them (UTC, with milliseconds).
    private fun isoTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(time))

    /** The names of the commenters that the commenter named [name] has blocked. */
    @Synchronized
    fun blockedBy(name: String): List<String> =
        blocked[commenters.entries.firstOrNull { it.value == name }?.key]?.map { commenters[it] ?: "" } ?: emptyList()
}
