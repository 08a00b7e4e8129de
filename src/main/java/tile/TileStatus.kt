package tile

/** Where the load of one radar tile stands. */
enum class TileStatus {
    STATE_LOADING, STATE_LOADED, STATE_ERROR
}
