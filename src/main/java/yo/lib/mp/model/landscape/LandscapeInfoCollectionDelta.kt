package yo.lib.mp.model.landscape

/** The deltas applied to landscape infos since the collection last published, by landscape id. */
class LandscapeInfoCollectionDelta {
    val map = HashMap<String, MutableList<LandscapeInfoDelta>>()

    fun add(id: String, delta: LandscapeInfoDelta) {
        map.getOrPut(id) { ArrayList() }.add(delta)
    }
}
