package audio

/** What the owner of a [SoundManager] asks of its sounds beside the volume. */
class SoundModel {
    /** Muted on purpose (true), or not (false); null leaves it to the volume. */
    var isMuted: Boolean? = null
}
