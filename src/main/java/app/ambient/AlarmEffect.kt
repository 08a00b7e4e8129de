/*
 * Base for an alarm sound effect that surrounds subclass playback with audio focus, vibration and
 * a SoundPoolManager. start requests transient focus on the alarm stream, may start vibrating,
 * creates the stream, marks playback busy and then calls onStart. The started flag makes repeated
 * start or stop calls do nothing. stop calls onStop first, while the stream still exists, then
 * gives up focus, cancels vibration, clears busy and disposes of the stream.
 */
package app.ambient

import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import application.AppHolder
import app.sound.AudioSoundManager as AndroidSoundManager
import app.sound.SoundPoolManager
import audio.SoundManager
import schedule.SoundScheduler
import state.BusyFlag

abstract class AlarmEffect(private val soundManager: SoundManager) {
    var quiet: Boolean = false
    var vibrates: Boolean = false
    var enabled: Boolean = true

    /**
     * Gives subclasses 0.125 when quiet and full volume 1 otherwise.
     */
    protected fun masterVolume(): Float = if (quiet) 0.125f else 1f

    private var started = false
    protected var stream: SoundPoolManager? = null
        private set

    protected val playback: BusyFlag = BusyFlag()
    protected val scheduler = SoundScheduler()

    protected fun soundPoolManager(): SoundPoolManager? = stream

    companion object {
        private val VIBRATE_PATTERN = longArrayOf(500, 500)

        /**
         * True when the ringer mode is normal or vibrate.
         */
        private fun hasAudibleRinger(manager: AudioManager): Boolean {
            return manager.ringerMode == AudioManager.RINGER_MODE_NORMAL || manager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
        }
    }

    protected abstract fun onStart()
    protected abstract fun onStop()

    fun start() {
        if (started) return
        started = true
        (soundManager as AndroidSoundManager).audioManager.requestAudioFocus(
            null,
            AudioManager.STREAM_ALARM,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        val context = AppHolder.getContext()

        // vibrates
        val manager =
            (soundManager as AndroidSoundManager).audioManager
        // Vibrates only when requested and the ringer mode is normal or vibrate, so silent mode
        // suppresses vibration. Repeat index 0 loops the 500 ms pattern until stop cancels it.
        if (vibrates && hasAudibleRinger(manager)) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATE_PATTERN, 0)
        }

        stream =
            SoundPoolManager(soundManager, AudioManager.STREAM_ALARM)
        playback.setBusy(true)
        onStart()
    }

    /**
     * Stops playback state.
     */
    fun stop() {
        if (!started) return

        started = false
        onStop()

        (soundManager as AndroidSoundManager).audioManager.abandonAudioFocus(null)

        val context = AppHolder.getContext()
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Cancels vibration every time, even if start did not vibrate.
        vibrator.cancel()

        playback.setBusy(false)

        // Disposes of the stream only after onStop, so subclasses can still use it while stopping.
        if (stream != null) {
            stream!!.dispose()
            stream = null
        }
    }
}
