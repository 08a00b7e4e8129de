/*
 * Plays and stops the alarm sound. The built-in sound plays through an AmbientSoundPlayer owned by
 * this controller, and any other ringtone plays through the ringtone helpers. ringing records that
 * something was started; stopPlayback uses it so that stopping the player, calling stopRingtone
 * and clearing the current alarm happen once per play. release stops playback and then frees the
 * sound manager.
 */
package app.ambient

import alarmclock.AlarmInstance
import android.content.Context
import android.net.Uri
import app.reporting.Analytics
import checks.Asserts as DebugAssert
import geometry.DebugFlags
import app.logging.Logger as AppLog
import java.util.HashMap
import ringtone.playAlarmRingtone
import ringtone.playRingtoneFile
import ringtone.stopRingtone
import rs.core.logInfo
import app.sound.AudioSoundManager as AndroidSoundManager
import yo.alarm.lib.AlarmService
import yo.host.ui.alarm.RingtonePickerActivity

class AlarmSoundController(private val context: Context) {
    private val soundManager = AndroidSoundManager(context, "sound")
    private var player: AmbientSoundPlayer? = null
    private var currentAlarm: AlarmInstance? = null
    private var ringing = false

    fun release() {
        stopPlayback()
        if (currentAlarm != null && player != null && ringing) {
            player?.stop()
            player = null
        }
        soundManager.release()
    }

    /**
     * Preview playback: the built-in URI gets a fresh AmbientSoundPlayer with vibration off and
     * enabled false. Other URIs are resolved through the content resolver to the path in their
     * _data column. ringing is set even when nothing played, so a later stopPlayback still runs
     * its cleanup.
     */
    fun playUri(uri: Uri) {
        if (DebugFlags.isDebug) AppLog.logTagged("AlarmSoundController", "play: %s", uri)
        if (RingtonePickerActivity.BUILT_IN_SOUND_URI == uri) {
            player?.stop()
            val player = AmbientSoundPlayer(soundManager)
            player.quiet = false
            player.vibrates = false
            player.enabled = false
            player.start()
            this.player = player
        } else {
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(uri, null, null, null, null)
            // An empty result is closed without playing, and a null cursor plays nothing.
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close()
            } else if (cursor != null) {
                val path = cursor.getString(cursor.getColumnIndex("_data"))
                if (DebugFlags.isDebug) {
                    AppLog.logFormat("play: path=%s", path)
                }
                cursor.close()
                playRingtoneFile(context, path, false)
            }
        }
        ringing = true
    }

    /**
     * Asserts that nothing is ringing yet, posts a ring analytics event and reads AlarmService's
     * quiet state, where any non-zero value means quiet. That state applies to either the built-in
     * player or the ringtone, chosen by the instance's ringtone.
     */
    fun playAlarm(instance: AlarmInstance) {
        logInfo(LOG_TAG, "play: instance id ${instance.id}")
        DebugAssert.assertFalse(ringing, "Already ringing")

        val params = HashMap<String, String>()
        params["action"] = "ring"
        Analytics.post("alarmClock", params)

        currentAlarm = instance
        val quiet = AlarmService.getQuietState() != 0

        if (RingtonePickerActivity.BUILT_IN_SOUND_URI == instance.ringtone) {
            // Stops any previous player before replacing it.
            player?.stop()
            val player = AmbientSoundPlayer(soundManager)
            player.quiet = quiet
            player.vibrates = instance.vibrate
            player.start()
            this.player = player
        } else {
            playAlarmRingtone(context, instance, quiet)
        }
        ringing = true
    }

    fun stopPlayback() {
        AppLog.logTagged(LOG_TAG, "stop: isRinging=%b", ringing)
        // Returns early when nothing is ringing, so repeated calls do nothing.
        if (!ringing) {
            return
        }

        ringing = false

        player?.stop()
        player = null

        stopRingtone(context)

        currentAlarm = null
    }

    companion object {
        private const val LOG_TAG = "AlarmSoundController"
    }
}
