package audio

import app.sound.SoundPoolManager

/** Makes the sound pool of the platform: Android's SoundPool here. */
object SoundPoolFactory {
    fun create(manager: SoundManager): SoundPool2 = SoundPoolManager(manager)
}
