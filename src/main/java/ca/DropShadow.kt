package ca

/** A shadow under text: its colour, alpha and offset. */
class DropShadow(val color: Int, val alpha: Float) {
    var offsetX = 0f
    var offsetY = 0f
}
