package utils

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

object VoiceSupport {
    /** Whether an app on the device takes speech input. */
    fun isVoiceAvailable(context: Context): Boolean =
        context.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isNotEmpty()
}
