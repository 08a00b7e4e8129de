package activity

import android.app.Activity
import android.content.Intent
import rs.core.event.EventSignal

/**
 * Starts activities for a result under request codes of its own; handleResult hands each of
 * their results to onResult and tells the caller it was handled.
 */
class ActivityResultController {
    class Result(val requestCode: Int, val resultCode: Int, val data: Intent?)

    val onResult = EventSignal<Result>()
    private val pending = HashSet<Int>()
    private var nextRequestCode = FIRST_REQUEST_CODE

    @Suppress("DEPRECATION")
    fun launch(activity: Activity, intent: Intent) {
        val requestCode = nextRequestCode++
        pending.add(requestCode)
        activity.startActivityForResult(intent, requestCode)
    }

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (!pending.remove(requestCode)) return false
        onResult.dispatch(Result(requestCode, resultCode, data))
        return true
    }

    private companion object {
        const val FIRST_REQUEST_CODE = 0x4000
    }
}
