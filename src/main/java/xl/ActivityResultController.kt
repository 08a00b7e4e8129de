package xl

import android.content.Intent
import androidx.fragment.app.Fragment
import rs.core.event.EventListener

/**
 * Results of activities started from a fragment, by request code: the listener subscribed for a
 * code gets the next result with that code, once.
 */
class ActivityResultController {
    class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val intent: Intent?)

    private val listeners = HashMap<Int, EventListener<Any>>()

    fun subscribe(requestCode: Int, listener: EventListener<Any>) {
        listeners[requestCode] = listener
    }

    @Suppress("DEPRECATION")
    fun launch(requestCode: Int, fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, requestCode)
    }

    /** To be called from the fragment's onActivityResult; true when a listener took the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        val listener = listeners.remove(requestCode) ?: return false
        listener.onEvent(ActivityResultEvent(requestCode, resultCode, intent))
        return true
    }
}
