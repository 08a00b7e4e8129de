package showcase

import android.app.Activity
import android.view.View
import app.localization.Localizer
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/** The highlight over the create-landscape button; [onClosed] runs when the user closes it. */
object ShowcaseFactory {
    @JvmStatic
    fun create(activity: Activity, target: View, onClosed: () -> Unit): MaterialShowcaseView {
        val view = MaterialShowcaseView(activity)
        view.setTarget(target)
        view.setContentText(Localizer.get("Create a landscape from your own photo"))
        view.setDismissListener { onClosed() }
        return view
    }
}
