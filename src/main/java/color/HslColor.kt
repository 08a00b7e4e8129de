package color

/** A colour as hue (0..360), saturation and lightness (0..1), and alpha (0..255). */
class HslColor {
    var hue = 0f
    var saturation = 0f
    private var lightness = 0f
    var alpha = 255

    fun getLightness() = lightness

    fun setLightness(value: Float) {
        lightness = value
    }
}
