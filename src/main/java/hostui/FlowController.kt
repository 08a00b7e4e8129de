package hostui

import android.app.Activity
import androidx.fragment.app.Fragment
import rs.core.event.EventSignal
import subscriptions.SubscriptionNavigator

/**
 * Runs the purchase screen for a fragment and reports whether it ended with a purchase (OK) or
 * not (CANCEL).
 */
class FlowController(private val fragment: Fragment, private val handler: ActivityResultHandler) {
    enum class Result { OK, CANCEL }

    @JvmField
    val onResult = EventSignal<Result>()

    init {
        handler.onResult.add { r: ActivityResultHandler.Result ->
            onResult.dispatch(if (r.resultCode == Activity.RESULT_OK) Result.OK else Result.CANCEL)
        }
    }

    @Suppress("DEPRECATION")
    fun start(request: PurchaseRequest) {
        val intent = SubscriptionNavigator.createIntent(fragment.requireContext(), request.source)
        fragment.startActivityForResult(intent, handler.requestCode)
    }
}
