package pending

import android.os.Handler
import android.os.Looper
import billing.BillingState

/**
 * Holds an action back while billing is pending: [retry] reports loading, waits until the
 * purchase is applied, then ends loading and runs onRetry.
 */
class PendingActions {
    @JvmField
    var onRetry: (() -> Unit)? = null
    @JvmField
    var onLoadingChanged: ((Boolean) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var isWaiting = false

    private val check = object : Runnable {
        override fun run() {
            if (BillingState.isPending()) {
                handler.postDelayed(this, CHECK_INTERVAL_MS)
                return
            }
            isWaiting = false
            onLoadingChanged?.invoke(false)
            onRetry?.invoke()
        }
    }

    fun retry() {
        if (isWaiting) return
        isWaiting = true
        onLoadingChanged?.invoke(true)
        check.run()
    }

    fun dispose() {
        handler.removeCallbacks(check)
        isWaiting = false
        onRetry = null
        onLoadingChanged = null
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 500L
    }
}
