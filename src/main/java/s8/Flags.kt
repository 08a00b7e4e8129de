package s8

/** Whether the bitmap manager reports the bitmaps still held (for the leak check). */
object Flags {
    @JvmField
    var enabled = false
}
