/*
 * Plays one sound at a time through a single shared MediaPlayer with alarm usage. play releases
 * the previous player before building the next one, and stopRingtone also cancels vibration.
 */
package ringtone

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import rs.core.severe

/** The ringtone or sound file that sounds now; starting another one stops it. */
internal object RingtonePlayer {
    private var player: MediaPlayer? = null

    fun play(context: Context, uri: Uri, looping: Boolean, volume: Float) {
        // Releases any earlier player first, so this object never holds two.
        stop()
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            p.setDataSource(context, uri)
            p.isLooping = looping
            p.setVolume(volume, volume)
            // Playback begins in this listener once the asynchronous preparation ends.
            p.setOnPreparedListener { it.start() }
            p.prepareAsync()
        } catch (e: Exception) {
            severe("Ringtone can't play, uri=$uri, $e")
            // A failed setup releases the new player and leaves the field null.
            p.release()
            return
        }
        player = p
    }

    fun stop() {
        val p = player ?: return
        // Cleared before release, so a repeated stop does nothing.
        player = null
        p.release()
    }
}

fun playRingtoneFile(context: Context, path: String, looping: Boolean) {
    RingtonePlayer.play(context, Uri.fromFile(java.io.File(path)), looping, 1f)
}

/** Stops the ringtone and its vibration. */
fun stopRingtone(context: Context) {
    RingtonePlayer.stop()
    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
}
