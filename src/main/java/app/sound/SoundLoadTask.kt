package app.sound

import audio.LoadTask
import geometry.AndroidContext
import geometry.Platform
import java.io.FileNotFoundException
import app.localization.Localizer
import rs.core.RsError
import rs.core.file.FileUtils
import rs.core.severe
import rs.core.task.TaskEvent

internal class SoundLoadTask(
    private val pool: SoundPoolManager,
    private val sound: PoolSound,
    private val path: String
) : LoadTask() {

  /**
   * Stops listening for load events whether the task succeeded or failed.
   */
  override fun doFinish(e: TaskEvent) {
    pool.eventBus.remove(::onSoundLoaded)
    sound.onLoadTaskFinished(this)
  }

  private fun onSoundLoaded(e: AndroidSoundLoadEvent) {
    Platform.getDispatcher().checkThread()
    val soundId = sound.getSoundId()
    // Load events are shared by all sounds in the pool; only this sound's id is handled.
    if (e.soundId != soundId) return
    if (e.status != 0) {
      val error = RsError("error", Localizer.localize("Error"), "status=" + e.status)
      errorFinish(error)
      return
    }
    done()
  }

  override fun doStart() {
    // prepare asset local name by adding extension if one is missing
    // or determine if file is local
    var localName = path
    if (FileUtils.getExtension(localName) == null) {
      // A name with no extension gets ".mp3", so "click" becomes "click.mp3".
      localName += ".mp3"
    }

    // names without scheme and leading slash are assets
    var assets = !localName.contains("://") && !localName.startsWith("/")

    // an explicit assets:// prefix also points into the assets
    if (!assets && localName.startsWith("assets://")) {
      localName = localName.substring(9)
      assets = true
    }

    val result: Int
    // Subscribed before load so a completion event cannot be missed.
    pool.eventBus.add(::onSoundLoaded)

    // load from the assets or from the given location
    if (assets) {
      val assetManager = AndroidContext.getContext().assets
      try {
        // Asset names are resolved under the manager's assets path.
        val descriptor = assetManager.openFd(pool.manager.assetsPath + "/" + localName)
        result = descriptor.use { pool.soundPool.load(it, 1) }
      } catch (e: FileNotFoundException) {
        val error = RsError("error", Localizer.localize("Error"), "status=" + e.message)
        severe("Sound load error, path=$path")
        errorFinish(error)
        return
      }

    } else {
      result = pool.soundPool.load(localName, 1)
    }

    sound.setSoundId(result)
    pool.registerSound(sound, sound.getSoundId(), path)

    // Completion arrives through the load listener later, never during doStart.
    check(!isFinished) { "Finished too early unexpectedly" }
  }

}
