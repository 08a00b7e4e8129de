package app.moment.weather

import app.location.LocationController
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.EventSignal
import season.SeasonModel
import time.Clock
import time.Moment
import yo.lib.mp.gl.landscape.context.ContextModel

/**
 * What a window's landscape shows of its location, as the promo scenes drive it: the location
 * ([location]), the moment shown with its clock, and the season, all of the window's context
 * model. [invalidate] marks all of it changed and [commit] hands the change to the landscape.
 */
class LocationModel(val location: LocationController, private val model: ContextModel) {
    val moment: Moment
        get() = model.momentModel.moment

    val seasonModel: SeasonModel
        get() = model.season

    val clock: Clock
        get() = model.clock

    fun invalidate() = model.invalidate()

    fun commit() = model.commit()

    fun getController(): LocationController = location

    /** Tells of each new moment (a [MomentModelDelta] with all set) in a [DeltaEvent]. */
    val onChange = EventSignal<DeltaEvent>()

    private val momentListener = EventListener<Moment> { onChange.dispatch(DeltaEvent("change", MomentModelDelta(true))) }

    init {
        moment.onChange.add(momentListener)
    }

    fun apply() = commit()
}
