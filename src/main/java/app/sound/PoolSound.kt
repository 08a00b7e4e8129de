/*
 * Plays one sound through the shared SoundPool of a SoundPoolManager, where a streamId of 0 means
 * no stream is active. Most calls post their work to the platform dispatcher and skip it once the
 * sound is disposed. play() records the request and starts the load task if needed; after a
 * successful load, onLoadTaskFinished or play itself calls startLoop, which opens a stream through
 * updatePlayback. updatePlayback starts or stops the stream depending on whether the effective
 * volume is above zero. updateVolume reapplies pan-weighted channel volumes after changes to
 * volume, pan or manager volume.
 */
package app.sound

import android.media.AudioManager
import android.media.SoundPool
import audio.LoadTask
import audio.SoundLoop
import geometry.Platform
import kotlin.math.max
import kotlin.math.min
import rs.core.event.EventListener
import rs.core.info

internal class PoolSound(private val pool: SoundPoolManager, path: String) : SoundLoop(path) {

  private var streamId = 0
  /**
   * Set by play() and cleared by cancelPlay(); updateVolume restarts playback only while this is
   * set.
   */
  private var playRequested = false
  private var paused = false
  /**
   * Stays -1 until SoundLoadTask stores the id returned by SoundPool.load.
   */
  private var soundId = -1

  /**
   * A failed load leaves the sound silent; otherwise the loop starts only if play() was requested
   * while loading.
   */
  fun onLoadTaskFinished(loadTask: SoundLoadTask) {
    if (!loadTask.isSuccess) {
      return
    }
    Platform.getDispatcher().post({ if (isDisposed()) return@post ; if (playRequested) startLoop() })
  }

  /**
   * Reapplies channel volumes when the manager volume changes.
   */
  private val updateListener = object : EventListener<Any?> {
    override fun onEvent(data: Any?) {
      if (isDisposed()) {
        return
      }
      updateVolume()
    }
  }

  init {
    Platform.getDispatcher().post {
      pool.manager.volumeListeners.addListener(updateListener)
    }
  }

  fun getSoundId(): Int {
    return soundId
  }

  fun setSoundId(soundId: Int) {
    this.soundId = soundId
  }

  private val soundPool: SoundPool
    get() = pool.soundPool

  override fun createLoadTask(): LoadTask {
    Platform.getDispatcher().checkThread()
    return SoundLoadTask(pool, this@PoolSound, getPath())
  }

  /**
   * The pool is notified only for a started sound; removing the listener and stopping the stream
   * both happen on the dispatcher.
   */
  override fun stop() {
    if (isStarted) {
      pool.onSoundStopped(this)
    }
    Platform.getDispatcher().post {
      pool.manager.volumeListeners.removeListener(updateListener)
      if (streamId != 0) {
        soundPool.stop(streamId)
        streamId = 0
      }
    }
  }

  override fun setVolume(volume: Float) {
    super.setVolume(volume)
    Platform.getDispatcher().post({  if (isDisposed()) return@post ; updateVolume() })
  }

  override fun setPauseState(paused: Boolean) {
    Platform.getDispatcher().post({  if (isDisposed()) return@post ; if (this.paused == paused) return@post
    setPaused(paused)
    updatePauseState()
    })
  }

  override fun setPan(pan: Float) {
    super.setPan(pan)
    Platform.getDispatcher().post({  if (isDisposed()) return@post ; updateVolume(); })
  }

  override fun play() {
    // An enabled sound ignores play() when it already has a stream or a pending request; a
    // disabled one records the request again.
    Platform.getDispatcher().post({  if (isDisposed()) return@post ; if (isEnabled() && streamId != 0)
    return@post
  if (isEnabled() && playRequested) return@post
    playRequested = true
    // Starts the load at most once; onLoadTaskFinished calls startLoop when it completes.
    if (!loadTask.isFinished) {
      if (!loadTask.isRunning) loadTask.start()
      return@post
    }
    if (!loadTask.isSuccess) return@post
    startLoop()
    })
  }

  public override fun cancelPlay() {
    Platform.getDispatcher().post({  if (isDisposed()) return@post ; if (!playRequested) return@post
    playRequested = false
    if (streamId != 0) {
      soundPool.stop(streamId)
      streamId = 0
    }
    })
  }

  private fun startLoop() {
    // Manager volume applies only to music-stream pools; other stream types use 1.
    val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1f
    // Only endless loops, which have a loop count of -1, are logged.
    if (getLoopCount() == -1) {
      info("AndroidSound.mainLoadedStart(), loop, path=" + getPath() +
          ", managerVolume=" + managerVolume +
          ", streamType=" + pool.streamType +
          ", name=" + getName())
    }
    updatePlayback()
    // A sound that was paused before its stream existed is paused right after the stream starts.
    if (paused && streamId != 0) {
      soundPool.pause(streamId)
    }
  }

  private fun updateVolume() {
    Platform.getDispatcher().checkThread()
    if (playRequested && isEnabled()) {
      updatePlayback()
    }

    val balance = getPan()
    // Pan runs from -1 to 1. With pan 0, volume 1 and manager volume 1, each side is 0.5 before
    // doubling and 1 after. With pan 1, left is 0 and right is 2, clamped to 1.
    var leftVolume = (1f - balance) / 2 * getVolume()
    var rightVolume = (1f + balance) / 2 * getVolume()
    leftVolume = min(1f, max(0f, leftVolume * 2 * pool.manager.volume))
    rightVolume = min(1f, max(0f, rightVolume * 2 * pool.manager.volume))
    if (streamId != 0) {
      soundPool.setVolume(streamId, leftVolume, rightVolume)
    }
    updatePauseState()
  }

  private fun updatePlayback() {
    // volumes below 0.02 count as silence
    var mul = 1f
    if (pool.streamType == AudioManager.STREAM_MUSIC) mul = pool.manager.volume
    // For example, a manager volume of 0.01 becomes 0, which stops the stream.
    if (mul < 0.02) mul = 0f

    val on = getVolume() * mul > 0
    var playing = streamId != 0
    if (!isEnabled()) playing = false
    if (playing == on) return
    if (!on) {
      soundPool.stop(streamId)
      streamId = 0
      return
    }

    val balance = getPan()
    // Unlike updateVolume there is no doubling here: pan 0, volume 1 and mul 1 give 0.5 on each
    // channel.
    var leftVolume = max(0f, (1f - balance) / 2f * getVolume()) * mul
    var rightVolume = max(0f, (1f + balance) / 2f * getVolume()) * mul
    leftVolume = min(1f, max(0f, leftVolume))
    rightVolume = min(1f, max(0f, rightVolume))
    // SoundPool.play returns 0 on failure, so a failed start still reads as "no stream".
    streamId = soundPool.play(soundId, leftVolume, rightVolume, 0, getLoopCount(), getRate())
  }

  private fun setPaused(b: Boolean) {
    // Pause and resume reach SoundPool only when a stream exists; the flag is stored either way,
    // for startLoop to use later.
    if (paused == b) return
    paused = b
    if (!b) {
      if (streamId == 0) return
      soundPool.resume(streamId)
    } else {
      if (streamId == 0) return
      soundPool.pause(streamId)
    }
  }

  /**
   * Applies the pause state directly to the current stream
   * unless the pool reports itself as active.
   */
  private fun updatePauseState() {
    if (pool.isActive()) {
      return
    }
    // A muted sound is resumed rather than paused.
    val paused = this.paused && getVolume() > 0
    if (streamId == 0) {
      return
    }
    if (paused) {
      soundPool.pause(streamId)
    } else {
      soundPool.resume(streamId)
    }
  }

}
