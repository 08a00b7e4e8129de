package sound

import audio.SoundPool2

/** Plays a sound of the pool once. */
fun SoundPool2.playSound(path: String, volume: Float, pan: Float) = play(path, volume, pan, 0)
