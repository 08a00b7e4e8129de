package device

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import geometry.ContextHolder

/** The state of the device that animation and sound follow. */
object Device {
    private val context: Context
        get() = ContextHolder.context

    val display: Display
        get() = Display

    val sound: Sound
        get() = Sound

    /** Animation is off when the user has turned the animator scale down to zero. */
    fun isAnimationAllowed(): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    object Display {
        val isEnabled: Boolean
            get() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    }

    /** The media volume, from 0 to 1. */
    object Sound {
        val volume: Float
            get() {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                return if (max == 0) 0f else audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
            }
    }
}
