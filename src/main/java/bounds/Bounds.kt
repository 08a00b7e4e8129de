package bounds

import rs.lib.mp.pixi.Rectangle

/** Bounds of a part of the view. */
sealed class Bounds {
    abstract fun contains(x: Float, y: Float): Boolean

    /** A rectangle, copied from the one given. */
    class Rect(r: Rectangle) : Bounds() {
        val x = r.x
        val y = r.y
        val width = r.width
        val height = r.height

        override fun contains(x: Float, y: Float): Boolean =
            x >= this.x && y >= this.y && x < this.x + width && y < this.y + height
    }
}
