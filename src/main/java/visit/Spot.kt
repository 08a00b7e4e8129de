package visit

import man.Pedestrian

/**
 * A spot of the street that a pedestrian may visit (a bench, a shop window), at x along the
 * street; one visitor at a time.
 */
class Spot(val name: String, val x: Float) {
    var visitor: Pedestrian? = null
        private set

    /** The visit of man, or null while someone else is there. */
    fun visit(man: Pedestrian): SpotVisit? {
        val current = visitor
        if (current != null && current !== man && !current.isDisposed) return null
        visitor = man
        return SpotVisit(SpotVisit.VisitData(this, man))
    }
}
