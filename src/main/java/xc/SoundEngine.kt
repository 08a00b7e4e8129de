package xc

import yo.lib.mp.model.options.SoundOptions

/** The app-wide sound settings that a window applies to its sound manager when it starts. */
class SoundEngine private constructor() {
    val volume: Float
        get() = SoundOptions.volume

    companion object {
        @JvmStatic
        val instance = SoundEngine()
    }
}
