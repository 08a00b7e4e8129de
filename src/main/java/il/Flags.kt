package il

/** Switch the host turns on at start (beside ViewFlags and the bitmap manager's Flags). */
object Flags {
    @JvmField
    var enabled = false
}
