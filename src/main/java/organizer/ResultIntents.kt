/*
 * Moves an organizer result into and out of an intent's extras under three fixed string keys. read
 * must use the same keys that write puts, or the values come back as their defaults.
 */
package organizer

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/** The organizer's result as the extras of an activity result. */
object ResultIntents {
    @JvmStatic
    fun write(result: LandscapeOrganizerResult, intent: Intent) {
        intent.putExtra("selectedLandscapeId", result.selectedLandscapeId)
        intent.putExtra("isLandscapeModified", result.isLandscapeModified)
        intent.putExtra("isInvalidated", result.isInvalidated)
    }

    @JvmStatic
    fun read(resultCode: Int, intent: Intent?): LandscapeOrganizerResult {
        val result = LandscapeOrganizerResult(resultCode)
        // With a null intent, only the result code is set and the other fields keep the values the
        // constructor gives them. A missing boolean extra reads as false, and a missing id reads
        // as null.
        if (intent != null) {
            result.selectedLandscapeId = intent.getStringExtra("selectedLandscapeId")
            result.isLandscapeModified = intent.getBooleanExtra("isLandscapeModified", false)
            result.isInvalidated = intent.getBooleanExtra("isInvalidated", false)
        }
        return result
    }
}
