package review

import android.app.Activity

/**
 * Asks the store to show its in-app review; [onError] runs when the review can't be shown.
 */
interface ReviewRequester {
    fun requestReview(activity: Activity, onError: () -> Unit)
}
