package street

import app.street.Controller
import man.GentlemanPedestrian
import man.Pedestrian
import man.WomanPedestrian
import random.RandomUtils
import java.time.Instant
import java.time.ZoneOffset

/**
 * The pedestrians of a street: keeps up to capacity of them walking, each from path to path
 * ([pickPath]) until it has walked TRIPS paths and leaves; one that left waits to come back.
 * Time runs at the speed of its clock.
 */
open class StreetManager(protected val welriVex: Controller) {
    /** The street's own time: speed 1 is real time. */
    class Clock {
        var speed = 1f
            private set

        fun setSpeed(value: Float) {
            speed = value
        }
    }

    /** Makes pedestrians by type: an even type a gentleman, an odd type a woman. */
    inner class PedestrianFactory {
        fun create(type: Int): Pedestrian {
            val view = checkNotNull(welriVex.landscapeView) { "the street is not in a landscape" }
            val traits = RandomUtils.randomInt(0, 127)
            return if (type % 2 == 0) GentlemanPedestrian(view, traits) else WomanPedestrian(view, traits)
        }
    }

    private val clock = Clock()
    private val factory = PedestrianFactory()
    private var capacity = 10
    private val walking = ArrayList<Pedestrian>()
    private val trips = HashMap<Pedestrian, Int>()
    private val pending = ArrayList<Pedestrian>()
    private var spawnWaitMs = 0f

    val pedestrians: List<Pedestrian>
        get() = walking

    fun getClock(): Clock = clock

    fun setCapacity(value: Int) {
        capacity = value
    }

    fun getPedestrianFactory(): PedestrianFactory = factory

    /** A pedestrian that has left and waits to come back, taken off the waiting list. */
    fun getPendingPedestrian(): Pedestrian? = if (pending.isEmpty()) null else pending.removeAt(0)

    /** Whether it is day (7 to 21 h) at the moment the landscape shows. */
    fun isDaytime(): Boolean {
        val moment = welriVex.landscapeContext?.momentController?.moment ?: return true
        val ms = moment.getTimeMs() + (moment.getTimeZone() * 3600000).toLong()
        val hour = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).hour
        return hour in 7..20
    }

    /** A new pedestrian of the type, or (-1) one that comes back or fits the time of day. */
    open fun createPedestrian(index: Int): Pedestrian {
        return getPendingPedestrian() ?: factory.create(if (index == -1) (if (isDaytime()) 1 else 3) else index)
    }

    /** The next path of man: a random waypoint of the street. */
    open fun pickPath(man: Pedestrian, current: PedestrianPath?, force: Boolean): PedestrianPath? {
        val waypoints = welriVex.waypoints
        if (waypoints.isEmpty()) return null
        return waypoints[RandomUtils.randomInt(0, waypoints.size - 1)].getPosition()
    }

    /** Takes every pedestrian off the street and starts again. */
    fun restart() {
        for (man in ArrayList(walking)) remove(man)
        pending.clear()
        spawnWaitMs = 0f
    }

    private fun remove(man: Pedestrian) {
        walking.remove(man)
        trips.remove(man)
        man.parent?.removeChild(man)
    }

    /** Moves the street on by deltaMs of real time. */
    fun tick(deltaMs: Long) {
        val ms = (deltaMs * clock.speed).toLong()
        spawnWaitMs -= ms
        if (walking.size < capacity && spawnWaitMs <= 0) {
            spawnWaitMs = SPAWN_MS
            spawn()
        }
        for (man in ArrayList(walking)) {
            if (!man.walk(ms)) continue
            val count = (trips[man] ?: 0) + 1
            if (count >= TRIPS) {
                remove(man)
                pending.add(man)
                continue
            }
            trips[man] = count
            man.path = pickPath(man, man.path, false)
        }
    }

    private fun spawn() {
        val street = welriVex.streets.firstOrNull() ?: return
        val man = createPedestrian(-1)
        man.x = if (Math.random() < 0.5) street.left else street.right
        man.y = street.y
        man.path = pickPath(man, null, true)
        walking.add(man)
        welriVex.container.addChild(man)
    }

    companion object {
        private const val TRIPS = 4
        private const val SPAWN_MS = 3000f
    }
}
