/*
 * Binds a gate to the first house area, copying node, street and bounds once at construction and
 * delegating untimed actions to its menController.
 */
package app.level

import people.Manager
import script.Script
import street.BaseLocation

class FirstGateLocation(
    private val area: FirstHouseArea,
    id: String
) : BaseLocation() {

    init {
        this.id = id
        // Takes the first item of the house content, so that content must already hold one when
        // this runs.
        node = area.house.node().content().items()[0]
        street = area.street
        bounds = area.street.bounds
    }

    override fun createAction(man: Manager): Script = area.menController.createAction(man)

    override fun createTimedAction(man: Manager, deltaMillis: Float): Script? = null
}
