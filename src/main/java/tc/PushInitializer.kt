package tc

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import rs.core.log

/**
 * Turns on push messaging (debug builds start it at host load).
 */
object PushInitializer {
    @JvmStatic
    fun init(context: Context) {
        log("PushInitializer.init(), package=" + context.packageName)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }
}
