/*
 * Binds a gate to the third house area, copying node, street and bounds once at construction and
 * delegating untimed actions to its menController.
 */
package app.level

import people.Manager
import script.Script
import street.BaseLocation

class ThirdGateLocation(
    private val area: ThirdHouseArea,
    id: String
) : BaseLocation() {

    init {
        this.id = id
        // area.house is lateinit in ThirdHouseArea, so this needs populateScene to have run first.
        node = area.house.node().content().items()[0]
        street = area.street
        bounds = area.street.bounds
    }

    override fun createAction(man: Manager): Script = area.menController.createAction(man)

    override fun createTimedAction(man: Manager, deltaMillis: Float): Script? = null
}
