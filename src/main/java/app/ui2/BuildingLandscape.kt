package app.ui2

import parts.SpritePart

/**
 * A building of the street: the symbol named by [path], at [distance]. When it is first attached
 * it adds its child parts ([createChildren]) and then its windows and doors ([configureLandscape])
 * through the window factory of its [Building]. Only an active building is shown.
 */
open class BuildingLandscape(path: String, distance: Float) : SpritePart(path, distance) {
    private var building: Building? = null

    var isActive = false
        private set

    fun setActive(value: Boolean) {
        isActive = value
        sprite?.isVisible = value
    }

    /** The building that the windows and doors are added to; there is one once the sprite is found. */
    fun requireParent(): Building = checkNotNull(building) { "$name: no building sprite" }

    override fun doInit() {
        super.doInit()
        val s = sprite ?: return
        s.isVisible = isActive
        building = Building(s)
        configureLandscape()
    }

    /** Adds the windows and doors of the building. */
    protected open fun configureLandscape() {
    }
}
