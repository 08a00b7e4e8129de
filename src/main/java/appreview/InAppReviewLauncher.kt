/*
 * Starts the Play in-app review flow: it requests review info asynchronously, then launches the
 * flow with that info on success.
 */
package appreview

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import geometry.ContextProvider
import review.ReviewRequester
import rs.core.p

class InAppReviewLauncher : ReviewRequester {

    override fun requestReview(activity: Activity, onError: () -> Unit) {
        val manager = ReviewManagerFactory.create(ContextProvider.getContext())
        val requestReview = manager.requestReviewFlow()
        requestReview.addOnCompleteListener { task ->
            run {
                p("reviewFlow success=${task.isSuccessful}")
                if (task.isSuccessful) {
                    val reviewFlow = manager.launchReviewFlow(activity, task.result)
                    reviewFlow.addOnCompleteListener { _ -> p("AppReview flow complete") }
                } else {
                    // onError runs only when requesting review info fails; the launched flow's
                    // outcome is only logged, never reported.
                    onError.invoke()
                }
            }
        }
    }
}
