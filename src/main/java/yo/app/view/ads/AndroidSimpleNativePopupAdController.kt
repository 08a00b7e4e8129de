/*
 * Supplies the dialog for the native popup: a non-cancellable AlertDialog whose layout has an
 * image stub, a remove-ads button and a skip button. Each of these closes the dialog, and the
 * remove-ads button first opens the subscription screen.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.landscape.MainFragment
import app.localization.Localizer
import subscriptions.SubscriptionNavigator
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * An ad controller which shows ad in a dialog.
 *
 */
class AndroidSimpleNativePopupAdController (fragment: MainFragment) : AndroidNativePopupAdController(
    fragment,
    R.layout.native_interstitial_dialog_layout,
    R.id.frame_placeholder
) {

    init {
        // This is set in init so that openDialog passes false to setCancelable for this dialog.
        isDialogCancellable = false
    }

    private fun close()  {
        if (dialog != null) dialog!!.dismiss()
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)

        val stub : ImageView = dialogView.findViewById(R.id.image_stub)
        stub.setOnClickListener {
            close()
        }

        val payTextView : Button = dialogView.findViewById(R.id.remove_ads)
        payTextView.text = Localizer.localize("Remove ads")
        // The remove-ads button is hidden when the license manager can unlock for people.
        payTextView.visibility = if (!YoModel.licenseManager.canUnlockForPeople) View.VISIBLE else View.GONE
        payTextView.setOnClickListener {
            SubscriptionNavigator.openSubscription(activity, 0, 23)
            close()
        }

        val closeTextView : Button = dialogView.findViewById(R.id.close_ad)
        closeTextView.text = Localizer.localize("Skip")
        closeTextView.setOnClickListener {
            close()
        }

        return builder
    }
}
