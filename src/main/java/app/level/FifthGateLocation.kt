/*
 * Binds a gate to the fifth house area, copying node, street and bounds once at construction and
 * delegating untimed actions to its menController.
 */
package app.level

import people.Manager
import script.Script
import street.BaseLocation

class FifthGateLocation(
    private val area: FifthHouseArea,
    id: String
) : BaseLocation() {

    init {
        this.id = id
        node = area.house.node().content().items()[0]
        street = area.street
        bounds = area.street.bounds
    }

    /**
     * menController is read on each call, so it can be assigned after this gate is built.
     */
    override fun createAction(man: Manager): Script = area.menController.createAction(man)

    override fun createTimedAction(man: Manager, deltaMillis: Float): Script? = null
}
