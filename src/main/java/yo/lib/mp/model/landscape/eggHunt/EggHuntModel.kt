package yo.lib.mp.model.landscape.eggHunt

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.EventSignal
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.EggHuntOptions

/**
 * The Easter egg hunt: [EGG_COUNT] eggs hidden in the landscapes. Which eggs were found is kept in
 * the egg hunt options, given as JSON text ({"found":[ids]}) when the model is made.
 */
class EggHuntModel(json: String?) {
    private val eggs = List(EGG_COUNT) { Egg(it, this) }.also {
        // The eggs that the project's own landscapes hide are known from the start; the others once shown.
        it[13].landscapeId = NativeLandscapeIds.ID_LANDSCAPE_STATION
        it[14].landscapeId = NativeLandscapeIds.ID_LANDSCAPE_STATION
        it[15].landscapeId = NativeLandscapeIds.ID_LANDSCAPE_OCEAN
    }

    /** Dispatches the egg found. */
    val onEggFound = EventSignal<Egg>()
    val onEnabledChange = EventSignal<Any?>()
    val onChange = EventSignal<Any?>()

    var isEnabled = false
        private set

    init {
        read(JsonHelper.parseJsonObjectNullable(json))
    }

    private fun read(json: JsonObject?) {
        val found = JsonHelper.getJsonArray(json, "found")?.mapNotNull { it.jsonPrimitive.intOrNull }?.toSet() ?: emptySet()
        for (egg in eggs) egg.restore(egg.id in found)
    }

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        onEnabledChange.dispatch(null)
        onChange.dispatch(null)
    }

    fun getEgg(id: Int): Egg = eggs[id]

    fun findMissingEggsCount(): Int = eggs.count { !it.isFound }

    /** A missing egg of this landscape, else of another landscape that holds one; null when no landscape holds a missing egg. */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        val missing = eggs.filter { !it.isFound && it.landscapeId != null }
        return missing.firstOrNull { it.landscapeId == landscapeId }
            ?: missing.firstOrNull()
    }

    /** Hides every egg again. */
    fun restart() {
        for (egg in eggs) egg.restore(false)
        save()
        onChange.dispatch(null)
    }

    internal fun onFound(egg: Egg) {
        save()
        onEggFound.dispatch(egg)
        onChange.dispatch(null)
    }

    private fun save() {
        val found = eggs.filter { it.isFound }.map { JsonPrimitive(it.id) }
        val map = HashMap<String, JsonElement>()
        map["found"] = JsonArray(found)
        EggHuntOptions.setJsonString(JsonHelper.encodeElement(JsonObject(map)))
    }

    companion object {
        const val EGG_COUNT = 16
    }
}
