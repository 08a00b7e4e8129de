/*
 * Owns one Android SoundPool with at most 8 streams, built on the dispatcher after construction,
 * and creates PoolSound instances that play through it. Load-complete callbacks are republished on
 * eventBus, where each SoundLoadTask picks out the event for its own sample id. registerSound
 * indexes loaded sounds by path and by id. The whole pool is auto-paused while the manager is
 * paused or the manager volume is 0. dispose disposes every sound and releases the pool on the
 * dispatcher.
 */
package app.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.SparseArray
import audio.SoundLoop
import audio.SoundManager
import audio.SoundPool2
import geometry.Platform
import kotlin.math.max
import kotlin.math.min
import rs.core.event.EventListener
import rs.core.event.EventSignal

class SoundPoolManager : SoundPool2 {

  private var paused = false
  /**
   * Assigned only when the posted constructor block runs, so the isInitialized checks guard its
   * uses.
   */
  lateinit var soundPool: SoundPool
  val eventBus = EventSignal<AndroidSoundLoadEvent>()

  /**
   * A status of 0 means success; SoundLoadTask treats any other status as a failed load.
   */
  private val loadCompleteListener = SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
    Platform.getDispatcher().checkThread()
    eventBus.dispatch(AndroidSoundLoadEvent(sampleId, status))
  }

  /**
   * A manager volume change reruns auto-pause, so volume 0 pauses every stream.
   */
  private val stateListener = object : EventListener<Any?> {
    override fun onEvent(data: Any?) {
      Platform.getDispatcher().checkThread()
      if (isDisposed()) return
      updateAutoPause()
    }
  }

  private val soundsById = SparseArray<SoundLoop>()
  internal val streamType: Int

  constructor(manager: SoundManager, streamType: Int = AudioManager.STREAM_MUSIC) : super(manager) {
    // Shared by all instances; counts managers constructed minus managers disposed.
    activeCount++
    this.streamType = streamType
    Platform.getDispatcher().post {
      manager.volumeListeners.addListener(stateListener)
      val builder = SoundPool.Builder()
      builder.setMaxStreams(8)
      val attrs = AudioAttributes.Builder()
      attrs.setLegacyStreamType(streamType)
      builder.setAudioAttributes(attrs.build())
      this.soundPool = builder.build()
      soundPool.setOnLoadCompleteListener(loadCompleteListener)
    }
  }

  override fun createSound(path: String): SoundLoop {
    return PoolSound(this, path)
  }

  public override fun dispose() {
    dispatcher.checkThread()
    super.dispose()
    activeCount--
    run {
      val sounds = sounds
      // Each sound is disposed before the maps are cleared, so no sound stays reachable from the
      // manager.
      for (n in sounds.iterator()) {
        n.value.dispose()
      }
      sounds.clear()
    }
    soundsById.clear()
    Platform.getDispatcher().post {
      if (::soundPool.isInitialized) {
        soundPool.setOnLoadCompleteListener(null)
        soundPool.release()
      }
      manager.volumeListeners.removeListener(stateListener)
    }
  }

  override fun setPaused(paused: Boolean) {
    Platform.getDispatcher().post {
      if (isDisposed()) return@post
      this.paused = paused
      updateAutoPause()
    }
  }

  override fun play(path: String, volume: Float, pan: Float, loops: Int) {
    dispatcher.checkThread()
    val n = path
    val sound = getOrCreateSound(n)
    // For example, a volume of 1.5 becomes 1 and a pan of -2 becomes -1.
    sound.setInitialVolume(min(1f, max(0f, volume)))
    sound.setInitialPan(min(1f, max(-1f, pan)))
    sound.setLoopCount(loops)
    sound.play()
  }

  internal fun registerSound(sound: PoolSound, id: Int, path: String) {
    Platform.getDispatcher().checkThread()
    // Registration is posted, so a sound becomes reachable by path and id only after the current
    // dispatcher task ends.
    dispatcher.post {
      sounds.put(path, sound)
      soundsById.put(id, sound)
    }
  }

  private fun updateAutoPause() {
    Platform.getDispatcher().checkThread()
    if (!isActive()) return
    // A volume of 0 pauses the pool even when it is not paused.
    val mustPause = paused || manager.volume == 0f
    if (::soundPool.isInitialized) {
      if (mustPause) {
        soundPool.autoPause()
      } else {
        soundPool.autoResume()
      }
    }
  }

  companion object {
    private var activeCount: Long = 0
  }
}
