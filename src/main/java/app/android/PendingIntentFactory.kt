package app.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object PendingIntentFactory {
    /** A broadcast pending intent; from API 23 on it is immutable, as API 31 requires a mutability flag. */
    @JvmStatic
    fun createPendingIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getBroadcast(context, requestCode, intent, flags or immutable)
    }
}
