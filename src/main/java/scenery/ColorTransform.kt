package scenery

/**
 * An extra colour transform of a scene: the colours (ARGB) that its shadows, mid tones and
 * lights are tinted towards.
 */
class ColorTransform(val shadow: Int, val mid: Int, val light: Int)
