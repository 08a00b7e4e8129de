package z7

import android.content.Context
import android.content.Intent

object IntentUtils {
    /** True when some installed activity answers [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null
}
