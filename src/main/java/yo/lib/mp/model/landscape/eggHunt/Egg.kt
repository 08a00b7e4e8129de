package yo.lib.mp.model.landscape.eggHunt

/** One egg of the hunt; the landscape that shows it sets [landscapeId]. */
class Egg(val id: Int, val model: EggHuntModel) {
    var landscapeId: String? = null
    var isFound = false
        private set

    /** Marks the egg found; the hunt hears of it and saves its state. */
    fun found() {
        if (isFound) return
        isFound = true
        model.onFound(this)
    }

    internal fun restore(found: Boolean) {
        isFound = found
    }
}
