package hostui

import android.content.Intent
import rs.core.event.EventSignal

/**
 * Claims the activity results of one request code: [handle] takes them and tells its listeners,
 * any other code is left to the caller.
 */
class ActivityResultHandler(@JvmField val requestCode: Int) {
    val onResult = EventSignal<Result>()

    class Result(@JvmField val resultCode: Int, @JvmField val data: Intent?, @JvmField val extra: Any?)

    fun handle(requestCode: Int, resultCode: Int, data: Intent?, extra: Any?): Boolean {
        if (requestCode != this.requestCode) return false
        onResult.dispatch(Result(resultCode, data, extra))
        return true
    }
}
