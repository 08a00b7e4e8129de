package dialog

import android.app.Activity
import android.app.AlertDialog
import app.localization.Localizer
import rs.core.event.EventSignal
import subscriptions.SubscriptionNavigator
import viewmodel.LandscapeViewItem

/**
 * The dialog that offers to unlock a premium landscape by buying the full version; onDismissed
 * tells when it is gone.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    val onDismissed = EventSignal<Any?>()

    fun build(item: LandscapeViewItem): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(item.name ?: Localizer.get("Landscape"))
        builder.setMessage(Localizer.get("This landscape is available in the full version."))
        builder.setPositiveButton(Localizer.get("Get Full Version")) { _, _ -> SubscriptionNavigator.open(activity) }
        builder.setNegativeButton(Localizer.get("Cancel"), null)
        builder.setOnDismissListener { onDismissed.dispatch(null) }
        return builder.create()
    }
}
