/*
 * Marks a creature as entering while it runs, and clears the mark on finish. Side 1 passes moveTo
 * a point half the creature's width beyond street.left, side 2 the same beyond street.right, and
 * an unset side is taken from the creature's direction.
 */
package village.creature

import life.BaseEntryBehavior
import street.Street

class StreetEntryBehavior(creature: StreetCreature, private val street: Street): BaseEntryBehavior(creature) {
    private var side: Int = 0
    @JvmField
    var autoExit: Boolean = true

    fun setSide(value: Int) {
        this.side = value
    }

    override fun onFinish() {
        super.onFinish()
        creature.setEntering(false)
        // exited is called only for an uncancelled run with a non-zero side and autoExit on.
        if (!isCancelled && side != 0 && autoExit) {
            creature.exited()
        }
    }

    override fun onStart() {
        creature.setEntering(true)
        if (side == 0) {
            side = if (creature.getDirection() == 2) 2 else 1
        }

        if (side == 1) {
            moveTo(street.left - creature.getWidth() / 2)
        } else if (side == 2) {
            moveTo(street.right + creature.getWidth() / 2)
        }
        super.onStart()

    }
}
