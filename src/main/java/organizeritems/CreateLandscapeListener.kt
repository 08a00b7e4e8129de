package organizeritems

import android.view.View
import organizer.CreateLandscapeEvent

/** The buttons of the create-landscape row, and the highlight over them. */
interface CreateLandscapeListener {
    fun showShowcase(view: View)

    fun hideShowcase()

    fun onCreateClick()

    fun onSecondaryClick()

    fun onInfoClick()

    fun getCreateLandscapeEvent(): CreateLandscapeEvent?
}
