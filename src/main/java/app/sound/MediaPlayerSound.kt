package app.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import app.reporting.Crashlytics as ErrorReporter
import audio.Sound
import audio.SoundManager
import geometry.AndroidContext
import geometry.Platform
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import app.localization.Localizer
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.Task2

class MediaPlayerSound(
  manager: SoundManager,
  private val path: String
) : Sound(manager) {

  /**
   * Sets the player's data source and prepares it asynchronously; the task completes when the
   * prepared listener fires, or ends with an error when the data source cannot be set.
   */
  class MediaLoadTask(private val path: String, private val player: MediaPlayer) : Task2() {

    /**
     * Clears itself before calling done(), so this registration finishes the task at most once.
     */
    private val preparedListener = MediaPlayer.OnPreparedListener {
      player.setOnPreparedListener(null)
      done()
    }

    override fun doStart() {

      var localAsset = false
      val name = path
      var local = !name.contains("://")
      if (local && name.startsWith("/")) {
        local = false
      }
      if (!local) {
        // an explicit assets:// prefix also points into the assets
        if (name.startsWith("assets://")) {
          localAsset = true
        }
      }

      try {
        if (local) {
          // a plain relative name is read from the assets
          AndroidContext.getContext().assets.openFd(name).use { fd ->
            player.setDataSource(fd.fileDescriptor, fd.startOffset,
              fd.length)
          }
        } else if (localAsset) {
          AndroidContext.getContext().assets.openFd(name.substring(9)).use { fd ->
            player.setDataSource(fd.fileDescriptor, fd.startOffset,
              fd.length)
          }
        } else {
          // Absolute paths and other schemes are handed to the player unchanged.
          player.setDataSource(name)
        }
      } catch (e: IllegalArgumentException) {
        // Each of these data-source failures ends the task with a localized error before
        // prepareAsync is reached.
        errorFinish(RsError("error", Localizer.localize("Error")))
        return
      } catch (e: IllegalStateException) {
        errorFinish(RsError("error", Localizer.localize("Error")))
        return
      } catch (e: IOException) {
        errorFinish(RsError("error", Localizer.localize("Error")))
        return
      }

      player.setOnPreparedListener(preparedListener)
      try {
        player.prepareAsync()
      } catch (e: Exception) {
        ErrorReporter.record(e)
        player.setOnPreparedListener(null)
      }
    }
  }

  private var player: MediaPlayer
  /**
   * The caller's request; the player runs only when this and the other conditions in
   * updatePlayback all hold.
   */
  private var wantPlaying = false
  /**
   * The state last applied by setPlaying, which isPlaying reports.
   */
  private var playing = false
  private var enabled = true
  private var volume = 1.0f
  /**
   * 0 is fully left, 1 fully right and 0.5 centered.
   */
  private var balance = 0.5f
  private var leftVolume = 0.5f
  private var rightVolume = 0.5f
  private val loadTask: MediaLoadTask

  /**
   * Manager volume changes can start or stop playback (volume 0 stops it) and rescale both
   * channels.
   */
  private val volumeListener = object : EventListener<Any?> {
    override fun onEvent(data: Any?) {
      updatePlayback()
      updateVolume()
    }
  }

  /**
   * Returning false reports the error as unhandled, so MediaPlayer goes on to call its completion
   * listener if one is set.
   */
  private val errorListener = MediaPlayer.OnErrorListener { mp, what, extra ->
    severe("MediaPlayer error, what=$what, extra=$extra")
    false
  }

  init {
    val attrs = AudioAttributes.Builder()
    // The legacy music stream type puts playback under the music stream volume.
    attrs.setLegacyStreamType(AudioManager.STREAM_MUSIC)
    player = MediaPlayer()
    player.setAudioAttributes(attrs.build())
    player.setOnErrorListener(errorListener)
    loadTask = MediaLoadTask(path, player)
    // Computes the channel volumes now; they reach the player only after loading succeeds.
    updateVolume()
    Platform.getDispatcher().post({
      manager.volumeListeners.addListener(volumeListener)
    })
  }

  private fun updatePlayback() {
    // For example, an enabled sound that is wanted and loaded still pauses when the manager volume
    // is 0.
    val on = wantPlaying && isLoaded && enabled && manager.volume > 0
    setPlaying(on)
  }

  private val isLoaded: Boolean
    get() = loadTask.isFinished && loadTask.isSuccess

  private fun setPlaying(on: Boolean) {
    // Only real changes reach the player, so repeated calls with the current state do nothing.
    if (on == isPlaying) return
    playing = on
    if (!on) {
      if (isLoaded) {
        try {
          player.pause()
        } catch (e: IllegalStateException) {
          ErrorReporter.record(e)
        }
      }
    } else {
      if (!isLoaded) return
      try {
        player.start()
      } catch (e: IllegalStateException) {
        ErrorReporter.record(e)
      }
    }
  }

  private fun updateVolume() {
    val balance = getBalance()
    // Balance is clamped to 0..1, so neither side goes negative; with b = 0.5, volume 1 and
    // manager volume 1, left = 1 and right = 1.
    leftVolume = min(1f, 2f * (1f - balance)) * getVolume() * manager.volume
    // With balance 0.25: left = min(1, 1.5) = 1 and right = min(1, 0.5) = 0.5, each then
    // multiplied by this volume and the manager volume.
    rightVolume = min(1f, 2f * balance) * getVolume() * manager.volume
    // Before loading finishes, the values are only stored; the finish listener set in play()
    // applies them later.
    if (!isLoaded) return
    try {
      player.setVolume(leftVolume, rightVolume)
    } catch (t: IllegalStateException) {
      severe(t)
    }
  }

  fun getEnabled(): Boolean {
    return enabled
  }

  fun getBalance(): Float {
    return balance
  }

  fun getVolume(): Float {
    return volume
  }

  /**
   * Releases the player at once, but removes the volume listener later on the dispatcher.
   */
  override fun dispose() {
    player.setOnErrorListener(null)
    player.release()
    Platform.getDispatcher().post({ manager.volumeListeners.removeListener(volumeListener) })
    if (loadTask.isRunning) {
      loadTask.cancel()
    }
  }

  override fun getPosition(): Float {
    if (!isLoaded) return 0f
    val p = player.currentPosition
    // currentPosition is in milliseconds, so 2500 becomes 2.5 seconds.
    return p * 0.001f
  }

  override val isPlaying: Boolean
    get() = playing

  /**
   * Starts the load at most once, returning if it is running or finished; on success the finish
   * listener applies volume and playback state.
   */
  override fun play() {
    if (loadTask.isRunning) return
    if (loadTask.isFinished) return
    loadTask.onFinishSignal.listen {
      if (loadTask.isSuccess) {
        updateVolume()
        updatePlayback()
      }
    }
    loadTask.start()
  }

  override fun setWantPlaying(b: Boolean) {
    if (wantPlaying == b) return
    if (!b) {
      wantPlaying = false
      updatePlayback()
      return
    }
    // Starts loading first, so a sound that is not loaded yet begins playing from the finish
    // listener rather than here.
    play()
    wantPlaying = true
    updatePlayback()
  }

  override fun setLooping(b: Boolean) {
    player.isLooping = b
  }

  override fun setBalance(b: Float) {
    if (balance == b) return
    // For example, 1.3 is stored as 1, which gives right = 1 and left = 0.
    balance = min(1f, max(0f, b))
    updateVolume()
  }

  override fun setEnabled(m: Boolean) {
    if (enabled == m) return
    enabled = m
    updatePlayback()
  }

  override fun setVolume(n: Float) {
    if (volume == n) return
    volume = n
    // A volume of 0 silences both channels, but playback keeps running, because updatePlayback
    // checks only the manager volume.
    volume = min(1f, max(0f, n))
    updateVolume()
  }

}
