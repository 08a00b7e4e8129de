/*
 * Supplies a street manager that builds pedestrians and chooses where each one walks next.
 * createPedestrian reuses a pending pedestrian or asks the factory for one, gives gentleman and
 * woman bodies a weighted hair chooser, then refreshes the result. pickPath sometimes sends
 * pedestrians with trait 6 to a random spot, and otherwise sends them to a random waypoint's
 * position.
 */
package app.street

import man.GentlemanBody
import man.GentlemanPedestrian
import man.Pedestrian
import man.PersonTraits
import man.WomanBody
import man.WomanPedestrian
import random.RandomUtils
import random.WeightedChooser
import random.RandomSource
import route.Waypoint
import street.PedestrianPath
import street.StreetManager
import util.IntFloatPair
import visit.Spot
import visit.SpotVisit

class PedestrianManager(welriVex: Controller) : StreetManager(welriVex) {
    init {
        setCapacity(20)
    }

    override fun createPedestrian(index: Int): Pedestrian {
        val daytime = isDaytime()

        var pindex: Int = index
        var pedestrian: Pedestrian? = null
        // An index of -1 first tries the pending pedestrian; if there is none, the factory gets 1
        // by day and 3 at night.
        if (pindex == -1) {
            pedestrian = getPendingPedestrian()
            pindex = if (daytime) 1 else 3
        }
        if (pedestrian == null) {
            pedestrian = getPedestrianFactory().create(pindex)
        }
        if (pedestrian is GentlemanPedestrian) {
            val gentlemanBody = pedestrian.getBody() as GentlemanBody
            // The entry with value 0 has weight 0.4 and each of the three variants has 0.2, so the
            // weights sum to 1.0.
            val r = arrayOf(
                IntFloatPair(0.4f, 0),
                IntFloatPair(0.2f, GentlemanBody.variantA()),
                IntFloatPair(0.2f, GentlemanBody.variantB()),
                IntFloatPair(0.2f, GentlemanBody.variantC())
            )
            gentlemanBody.hairChooser = WeightedChooser(r)
        } else if (pedestrian is WomanPedestrian) {
            val womanBody = pedestrian.getBody() as WomanBody
            // The three entries, 0 and two variants, each have weight 0.2.
            val r = arrayOf(
                IntFloatPair(0.2f, 0),
                IntFloatPair(0.2f, WomanBody.variantB()),
                IntFloatPair(0.2f, WomanBody.variantA())
            )
            womanBody.hairChooser = WeightedChooser(r)
        }
        // Runs for every pedestrian, including one of neither body type, whose hair chooser is
        // left as it was.
        pedestrian.refresh()
        return pedestrian
    }

    override fun pickPath(man: Pedestrian, current: PedestrianPath?, force: Boolean): PedestrianPath? {
        if (PersonTraits.hasTrait(man, 6)) {
            val spots = welriVex.spots
            // With trait 6 there is a 60% chance of trying a spot before falling back to a
            // waypoint.
            if (RandomSource.nextFloat() < 0.6) {
                val spot: Spot = spots[RandomUtils.randomInt(0, spots.size - 1)]
                // The spot already being visited is skipped, and a null visit from spot.visit also
                // falls through to the waypoint.
                if (current !is SpotVisit || current.getVisitData().spot !== spot) {
                    val visit = spot.visit(man)
                    if (visit != null) return visit
                }
            }
        }
        val waypoints = welriVex.waypoints
        val waypoint: Waypoint = waypoints[RandomUtils.randomInt(0, waypoints.size - 1)]
        return waypoint.getPosition()
    }
}
