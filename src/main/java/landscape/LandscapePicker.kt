package landscape

import android.content.Intent
import geometry.AppContext
import yo.host.ui.landscape.LandscapeOrganizerActivity

/**
 * Opens the landscape organizer to pick a landscape; the result's "selectedLandscapeId" extra
 * holds the one picked.
 */
object LandscapePicker {
    @JvmStatic
    fun createIntent(landscapeId: String?): Intent {
        val intent = Intent(AppContext.get(), LandscapeOrganizerActivity::class.java)
        intent.putExtra("selectedLandscapeId", landscapeId)
        return intent
    }
}
