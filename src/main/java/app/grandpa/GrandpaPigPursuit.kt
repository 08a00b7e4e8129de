/*
 * Plays a chase in which grandpa runs across the screen with the pig actor kept 200 units to one
 * side of him. The nav graph is cut down to either the chicken spots or the bird spots, picked at
 * random. onStarted puts grandpa just beyond one screen edge and routes him to the far end of the
 * chosen spot list, and onUpdate moves the pig with him each frame and plays a pig sound at random
 * intervals. Leaving the stage removes the pig from the container.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.EndAction
import action.RouteToNodeAction
import action.SetModeRunAction
import g8.SeededRandom
import app.math.Vector2
import rs.lib.mp.spine.SpineObject
import actor2.SpineLandscapeActor
import geometry.AlignMath
import kotlin.random.Random

class GrandpaPigPursuit(controller: VillageActorController, actor: SpineLandscapeActor) :
    UmbrellaActor("grandpa_pig_pursuit", controller, actor, 0) {
    private val spine: SpineObject = villageLife.pigActor.spine
    /**
     * Lazy, but the init block reads it first, so lazyStateMachine is drawn here before onStarted
     * uses it.
     */
    private val targets: List<Int> by lazy { selectTargets() }
    private val random = SeededRandom(2)
    private var nextSoundTime = 0f

    init {
        navGraph = villageLife.spineState.subGraph(targets)
        // Running Z sits 30 below the nearest graph point; onStarted applies this offset.
        originOffset.values[1] = -30f
    }

    private fun selectTargets(): List<Int> {
        val activeFlag = lazyStateMachine.nextBoolean()
        return if (activeFlag) villageLife.chickenSpots else villageLife.birdSpots
    }

    private fun playRunAnimation(pig: SpineLandscapeActor) {
        spine.setAnimation(0, "run", true)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        villageLife.pigActor.loadAndRun { pig: SpineLandscapeActor -> playRunAnimation(pig) }
    }

    override fun onDeactivate() {
        super.onDeactivate()
        if (villageLife.pigActor.getStage() != null) {
            villageLife.container.removeChild(villageLife.pigActor)
        }
    }

    override fun onStarted() {
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)
        queueByClass(SetModeRunAction::class, this)
        // rnd of 0 or 1 maps dir to -1 or 1. For dir = 1 he starts at screen X 0 and is moved 240
        // further left, then routes to targets.last(); for dir = -1 he starts at the screen width,
        // moved 240 right, and routes to targets.first().
        val rnd = lazyStateMachine.nextInt(2)
        val dir = rnd * 2 - 1
        val target: Vector2 = Vector2(if (dir > 0) 0f else landscape.view.getWidth(), 0f)
        var i = 0
        // Five passes, each snapping Z to the nearest graph point plus the offset and X to the
        // chosen screen edge.
        while (i < 5) {
            val n: Vector2 = navGraph.findNearest(actor.getWorldPositionXZ())
            actor.setWorldZ(n.values[1] + originOffset.values[1])
            actor.setScreenX(container.globalToLocal(target).values[0])
            i++
        }
        actor.setWorldX(actor.getWorldX() - dir * 240)
        setDirection(AlignMath.signOf(dir))
        queueByClass(RouteToNodeAction::class, if (dir > 0) targets.last() else targets.first())
        super.onStarted()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (elapsedTime > nextSoundTime) {
            playSound("pig" + (random.nextInt(5) + 1) + ".ogg")
            // Next sound is 1 to 3 units of elapsedTime later; the clip is pig1 to pig5.ogg.
            nextSoundTime = (elapsedTime + Random.nextInt(1, 4)).toFloat()
        }
        val pig: SpineLandscapeActor = villageLife.pigActor
        pig.setVisible(true)
        pig.setDirection(actor.getDirection())
        pig.setWorldPosition(actor.getWorldPosition())
        // The pig is placed 200 to the right when direction2 is 2 and 200 to the left otherwise.
        if (direction2 == 2) {
            pig.setWorldX(pig.getWorldX() + 200)
        } else {
            pig.setWorldX(pig.getWorldX() - 200)
        }
    }

    override fun onInit() {
        queueByClass(EndAction::class)
    }

    companion object {
    }
}
