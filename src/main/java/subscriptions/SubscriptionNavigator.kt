package subscriptions

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens the subscription screen. [source] says where the offer came from; "saleMode" shows the
 * sale discount and "reminder" offers to be reminded later.
 */
object SubscriptionNavigator {

    fun createIntent(context: Context, source: Int): Intent =
        Intent(context, SubscriptionActivity::class.java).putExtra("source", source)

    /** A negative [requestCode] starts the screen without waiting for its result. */
    fun open(activity: Activity, source: Int = 0, requestCode: Int = -1) {
        activity.startActivityForResult(createIntent(activity, source), requestCode)
    }

    fun openSubscription(activity: Activity, source: Int, requestCode: Int) {
        open(activity, source, requestCode)
    }

    fun openWithFlag(context: Context, saleMode: Boolean) {
        start(context, createIntent(context, 0).putExtra("saleMode", saleMode))
    }

    fun openSale(context: Context, reminder: Boolean) {
        start(context, createIntent(context, 0).putExtra("saleMode", true).putExtra("reminder", reminder))
    }

    private fun start(context: Context, intent: Intent) {
        // A context that is not an activity needs a task of its own for the screen.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
