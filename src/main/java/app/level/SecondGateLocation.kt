/*
 * Binds a gate to the second house area, copying node, street and bounds once at construction and
 * delegating untimed actions to its menController.
 */
package app.level

import people.Manager
import script.Script
import street.BaseLocation

class SecondGateLocation(
    private val area: SecondHouseArea,
    id: String
) : BaseLocation() {

    init {
        this.id = id
        // area.house is lateinit in SecondHouseArea, so this needs populateScene to have run
        // first.
        node = area.house.node().content().items()[0]
        street = area.street
        bounds = area.street.bounds
    }

    override fun createAction(man: Manager): Script = area.menController.createAction(man)

    override fun createTimedAction(man: Manager, deltaMillis: Float): Script? = null
}
