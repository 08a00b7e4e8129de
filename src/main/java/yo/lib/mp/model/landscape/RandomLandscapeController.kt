package yo.lib.mp.model.landscape

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.EventSignal
import yo.lib.mp.model.LandscapeManager

/**
 * The "#random" landscape: one landscape of the server at a time. The next one is downloaded in
 * the background; once it is ready, the next look at the random landscape switches to it. The
 * recent ones are remembered so that they don't come back soon. The state is kept with the
 * landscape options of the manager.
 */
abstract class RandomLandscapeController(val manager: LandscapeManager) {
    /** Dispatched when the random landscape becomes another one. */
    val onSwitch = EventSignal<Any?>()

    var currentId: String? = null
        private set
    var nextId: String? = null
        private set
    /** How many random landscapes have been switched to; the server gets it with each pick. */
    var counter = 0
        private set
    private val history = ArrayList<String>()

    val historyList: List<String>
        get() = history

    fun readJson(json: JsonObject?) {
        currentId = JsonHelper.getString(json, "current")
        nextId = JsonHelper.getString(json, "next")
        counter = JsonHelper.getIntOrDefault(json, "counter", 0)
        history.clear()
        JsonHelper.getJsonArray(json, "history")?.mapNotNullTo(history) { it.jsonPrimitive.contentOrNull }
    }

    fun toJson(): JsonObject {
        val map = HashMap<String, JsonElement>()
        JsonHelper.putString(map, "current", currentId)
        JsonHelper.putString(map, "next", nextId)
        JsonHelper.putInt(map, "counter", counter)
        map["history"] = JsonArray(history.map { JsonPrimitive(it) })
        return JsonObject(map)
    }

    /** The current landscape has had its time: the next one is ready to take its place. */
    fun isCurrentExpired(): Boolean = nextId != null

    /** Downloads the next random landscape after the delay. */
    protected abstract fun doScheduleNextDownload(delayMs: Long)

    /** The landscape downloaded to come next. */
    fun onNextReady(landscapeId: String) {
        nextId = landscapeId
        manager.saveOptions()
        // The first random landscape is shown as soon as it is ready: there is none before it.
        if (currentId == null) switchToNext(landscapeId)
    }

    /** The random landscape is on screen: switch to the next one if it is ready, else get one. */
    fun seeCurrent() {
        val next = nextId
        if (next == null) {
            doScheduleNextDownload(0L)
            return
        }
        switchToNext(next)
        doScheduleNextDownload(NEXT_DOWNLOAD_DELAY_MS)
    }

    private fun switchToNext(next: String) {
        currentId?.let {
            history.remove(it)
            history.add(0, it)
            while (history.size > HISTORY_SIZE) history.removeAt(history.size - 1)
        }
        currentId = next
        nextId = null
        counter++
        manager.saveOptions()
        onSwitch.dispatch(null)
    }

    companion object {
        private const val HISTORY_SIZE = 20
        /** A new random landscape is fetched an hour after a switch. */
        const val NEXT_DOWNLOAD_DELAY_MS = 3600 * 1000L
    }
}
