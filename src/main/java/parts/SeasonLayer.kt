package parts

import app.landscape.download.LandscapeComponent

/**
 * The layer of a landscape that holds its seasonal parts. Its preset names the season whose art
 * it shows; null: the season of the landscape's context.
 */
class SeasonLayer : LandscapeComponent("season") {
    var preset: String? = null
        private set

    fun setPreset(value: String?) {
        preset = value
    }
}
