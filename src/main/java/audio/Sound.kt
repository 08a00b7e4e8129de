package audio

/**
 * One long sound, such as music, streamed from a file: it plays while it is wanted, loaded and
 * enabled, at its volume and balance times the manager's volume.
 */
abstract class Sound(val manager: SoundManager) {
    abstract val isPlaying: Boolean

    abstract fun play()

    abstract fun setWantPlaying(b: Boolean)

    abstract fun setLooping(b: Boolean)

    abstract fun setBalance(b: Float)

    abstract fun setEnabled(m: Boolean)

    abstract fun setVolume(n: Float)

    /** The playback position in seconds. */
    abstract fun getPosition(): Float

    abstract fun dispose()
}
