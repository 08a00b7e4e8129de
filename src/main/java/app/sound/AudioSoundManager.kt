/*
 * Gives the base sound manager the Android AudioManager, looked up once from the given context.
 */
package app.sound

import android.content.Context
import android.media.AudioManager
import audio.SoundManager

class AudioSoundManager(context: Context, assetsPath: String
) : SoundManager(assetsPath) {

  var audioManager: AudioManager
    private set

  init {
    audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  }
}
