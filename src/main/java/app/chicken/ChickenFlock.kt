/*
 * Keeps a flock of landscape actors, a rooster and three or four chickens, and drives when they
 * show and how they move. reschedule flips a coin to decide whether the flock is active, sends
 * every actor to one shared grid size, and starts a repeating timer whose name, "show" or "hide",
 * selects what each tick does. updateChickens, feed and scatterChickensAt act on the flock between
 * ticks, and the first two do nothing until reschedule has set active. disposeChickens disposes
 * the actors and stops the timer.
 */
package app.chicken

import actor2.SpineLandscapeActor
import app.actor.SeasonalLandscape as VillageLandscape
import app.chicken.Chicken as ScriptChicken
import app.landscape.download.LandscapeView
import timer.RsTimer
import app.math.Vector2
import kotlin.random.Random
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container as DisplayObjectContainer

class ChickenFlock(private val view: LandscapeView) {
    private val landscape = view.landscape as VillageLandscape
    private val villageData by lazy {
        (view.landscape as VillageLandscape).life
    }
    private val chickenLayer: DisplayObjectContainer = landscape.life.container
    /**
     * The first tick, a "show" tick, comes after the initial delay of 10 * 60000 = 600000.
     */
    private val timer = RsTimer(10 * 60000L)
    /**
     * The upper bound is exclusive, so this gives 3 or 4 chickens, and 4 or 5 actors with the
     * rooster.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * reschedule picks one of these sizes for the whole flock each time it runs.
     */
    private val sizes = listOf(25, 34, 23)
    private val chickens: MutableList<SpineLandscapeActor> = mutableListOf()
    private var active = false

    init {
        // The rooster is added first, at index 0, and is handled by every later loop like any
        // chicken.
        chickens.add(villageData.actorFactory
            .createChicken("rooster"))

        //0..<chickenCount
        repeat(chickenCount) {
            val chicken = villageData.actorFactory
                .createChicken("chicken")
            chickens += chicken
        }
    }

    private val isWeatherGood: Boolean
        get() = landscape.context.weather.isGood()

    private fun assignChicken(actor: SpineLandscapeActor, gridSize: Int) {
        val chicken = actor.script as ScriptChicken
        // Both calls use the same grid size: the chicken scatters, then grazes.
        chicken.scatter2(gridSize)
        chicken.graze2(gridSize)
    }

    private fun scareNearbyChicken(
        vehicleDir: Vector2,
        maxDistance: Float,
        gridSize: Int,
        chicken: ScriptChicken
    ) {
        // World x and z are used as a flat position, and squared distances are compared so no
        // square root is needed: an offset of (60, 80) gives 3600 + 6400 = 10000, equal to 100
        // squared, so it still counts as near.
        val chickenTileCoord =
            Vector2(chicken.actor.worldX, chicken.actor.worldZ)
        val vehicleToChicken = chickenTileCoord.sub(vehicleDir)
        val distance = vehicleToChicken.values()
        val distanceSq = distance[0] * distance[0] + distance[1] * distance[1]
        if (distanceSq <= maxDistance * maxDistance) {
            chicken.runTo2(gridSize)
            // After the run, a pause of 20000 to 24999 is queued.
            val t = Random.nextInt(20000, 25000)
            chicken.queueCommand(chicken.PauseCmd(t))
        }
    }

    private fun placeChicken(actor: SpineLandscapeActor, chicken: ScriptChicken) {
        chickenLayer.addChild(actor)
        // In good weather, a chicken already at its spot pauses for 20000 to 27999; in bad
        // weather, one that is running switches to grazing at 25.
        if (isWeatherGood) {
            if (chicken.isAtSpot()) {
                val duration = Random.nextInt(20000, 28000)
                chicken.setPause(duration)
            }
        } else {
            if (chicken.isRunningMove) {
                chicken.graze2(25)
            }
        }
    }

    private fun resumeChicken(actor: SpineLandscapeActor, chicken: ScriptChicken) {
        chickenLayer.addChild(actor)
        // A short random pause of 0 to 499 staggers chickens that are not already running.
        if (!chicken.isRunningMove) {
            val delay = Random.nextInt(500)
            chicken.setPause(delay)
        }
    }

    private fun settleChicken(actor: SpineLandscapeActor, chicken: ScriptChicken) {
        chickenLayer.addChild(actor)
        chicken.graze2(25)
    }


    fun disposeChickens() {
        for (chicken in chickens) {
            // Already disposed actors are skipped, so calling this twice does not dispose any
            // actor again.
            if (!chicken.isDisposed()) {
                chicken.dispose()
            }
        }
        // The list is cleared, the listeners are removed and the timer is stopped, so no later
        // tick runs.
        chickens.clear()
        timer.onTick.removeAll()
        timer.stop()
    }


    /**
     * Every actor's script must be a Chicken, otherwise the cast throws ClassCastException.
     */
    fun forEachChicken(op: (chicken: ScriptChicken) -> Unit) {
        for (chickActor in chickens) {
            val chicken = chickActor.script as ScriptChicken
            op(chicken)
        }
    }

    /** Grain thrown at the node: the chickens shown run there and graze about it. */
    fun feed(node: Int) {
        // active is only set by reschedule, so before the first reschedule, or after a losing coin
        // flip, feeding does nothing.
        if (!active) return
        forEachChicken { chicken -> chicken.runTo2(node) }
    }

    fun scatterChickensAt(gridSize: Int) {
        // The node position is the centre of a radius of 100. Unlike feed, this is not gated by
        // active.
        val vehicleDir = villageData.spineState.getNode(gridSize).getPosition()
        forEachChicken { chicken ->
            scareNearbyChicken(vehicleDir, 100f, gridSize, chicken)
        }
    }

    fun updateChickens() {
        // Placement of each actor goes through its loadAndRun.
        if (!active) return
        for (chicken1 in chickens) {
            val chicken = chicken1.script as ScriptChicken
            chicken1.loadAndRun {
                placeChicken(chicken1, chicken)
            }
        }
    }

    fun reschedule() {
        val random = Random
        // nextFloat is in [0, 1), so the flock is active only for draws strictly above 0.5.
        active = random.nextFloat() > .5f
        if (active) {
            val size = sizes.random(random)
            chickens.forEach { chicken ->
                chicken.loadAndRun { assignChicken(chicken, size) }
            }
        }
        // The timer is started even when inactive, and its ticks then run over an empty list.
        startSchedule()
    }

    private fun startSchedule() {
        timer.setName("show")
        // Old listeners are removed first, so repeated reschedule calls do not stack listeners on
        // the timer.
        timer.onTick.removeAll()
        timer.onTick.add(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                val timer2 = event as RsTimer
                // The weather is read once, so the whole tick uses one value.
                val isWeatherGood = isWeatherGood
                // An inactive flock uses an empty list, so only the timer's name and delay change.
                val actors = if (active) chickens else listOf()
                if (timer2.getName() == "show") {
                    for (chicken in actors) {
                        val actor = chicken.script as ScriptChicken
                        chicken.loadAndRun {
                            resumeChicken(chicken, actor)
                        }
                    }
                    timer.setName("hide")
                    // The next tick, a "hide" tick, comes after 42 * 10000 = 420000.
                    timer.setDelay(42 * 10000L)
                } else {
                    // In good weather the name stays "hide", so this branch repeats every 600000
                    // until the weather turns bad and the next tick shows the flock again.
                    if (!isWeatherGood) {
                        for (chicken in actors) {
                            val actor = chicken.script as ScriptChicken
                            chicken.loadAndRun {
                                settleChicken(chicken, actor)
                            }
                        }
                        timer.setName("show")
                    }
                    timer.setDelay(60 * 10000L)
                }
            }
        })
        timer.start()
    }

    companion object {
    }
}
