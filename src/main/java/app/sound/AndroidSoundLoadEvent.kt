package app.sound

/** The result of one SoundPool load: status 0 means the sample is ready. */
class AndroidSoundLoadEvent(val soundId: Int, val status: Int)
