package g8

/**
 * A cooldown: next() is true, then false for the following `cooldown` calls, then true again.
 * With cooldown 1 it alternates true, false, true.
 */
class Toggle(private val cooldown: Int) {
    private var remaining = 0

    fun next(): Boolean {
        if (remaining > 0) {
            remaining--
            return false
        }
        remaining = cooldown
        return true
    }
}
