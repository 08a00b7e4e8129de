package results

import android.content.Intent
import app.android.BundleToMap
import events.ActivityResultData
import parcel.ParcelableMap

object ActivityResults {
    /** Copies the result intent's extras and data uri into [result]; a null intent leaves it empty. */
    @JvmStatic
    fun attachIntent(result: ActivityResultData, intent: Intent?) {
        if (intent == null) return
        result.data = ParcelableMap(BundleToMap.toMap(intent.extras))
        result.uri = intent.data?.toString()
    }
}
