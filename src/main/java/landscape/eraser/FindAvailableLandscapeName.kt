package landscape.eraser

import app.localization.Localizer
import rs.core.task.Task2
import yo.core.options.AppPreferences

/**
 * Finds the first free name "My landscape N" in the store, counting on from the last saved
 * landscape; [timestamp] is the number that the name took.
 */
class FindAvailableLandscapeName(private val store: LandscapeStore) : Task2() {
    var timestamp = 0L

    override fun doStart() {
        var n = AppPreferences.savedAuthorLandscapeCounter + 1
        while (store.hasLandscape(nameOf(n))) n++
        timestamp = n
        name = nameOf(n)
        done()
    }

    private fun nameOf(n: Long) = Localizer.get("My landscape") + " " + n

    companion object {
        fun create(mode: Int): LandscapeStore = LandscapeDirectory(mode)
    }
}
