package app.guide

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import app.localization.Localizer
import appreview.InAppReviewLauncher
import review.ReviewRequester
import yo.lib.mp.model.YoModelHelper

/**
 * Asks the user to rate the app from one to five stars. Five stars go on to the store's in-app
 * review, or to the store's rate page when the review can't be had; fewer stars are thanked.
 */
class FiveStarDialogController(private val fragment: Fragment) {
    private val reviewRequester: ReviewRequester = InAppReviewLauncher()

    /** The stars the user gave last, 0 before any. */
    var rating = 0
        private set

    fun show() {
        val activity = fragment.requireActivity()
        val stars = Array(5) { "★".repeat(it + 1) }
        AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Rate YoWindow"))
            .setItems(stars) { _, which -> onRated(which + 1) }
            .setNegativeButton(Localizer.translate("Not now"), null)
            .create().show()
    }

    private fun onRated(stars: Int) {
        rating = stars
        val activity = fragment.requireActivity()
        if (stars < 5) {
            AlertDialog.Builder(activity).setMessage(Localizer.translate("Thank you!"))
                .setPositiveButton(Localizer.translate("OK"), null).create().show()
            return
        }
        reviewRequester.requestReview(activity) { YoModelHelper.openStoreRatePage(activity) }
    }
}
