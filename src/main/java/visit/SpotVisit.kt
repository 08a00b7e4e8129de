package visit

import man.Pedestrian
import street.PedestrianPath

/** A pedestrian's walk to a spot, to stay there a while. */
class SpotVisit(private val data: VisitData) : PedestrianPath(data.spot.x) {
    class VisitData(val spot: Spot, val man: Pedestrian)

    fun getVisitData(): VisitData = data
}
