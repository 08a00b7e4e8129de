package season

/** The season a landscape shows, by season id. */
class SeasonModel(var id: String) {
    fun seasonId(): String = id

    fun getSeasonId(): String = id

    fun setSeasonId(value: String) {
        id = value
    }
}
