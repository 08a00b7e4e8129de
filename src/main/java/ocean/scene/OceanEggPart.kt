/*
 * Shows an egg-hunt egg that bobs on the ocean and cycles DIVE → RISE → FLOAT → SINK → DIVE on
 * every renderer tick. `progress` is the vertical sink offset in actor heights: 0 means surfaced
 * and 1 means one full height down. `timer` counts down the DIVE and FLOAT waits. `doAttach`
 * creates the actor, adds it and its reflection, and registers `tick`. `doDetach` undoes each of
 * those steps.
 */
package ocean.scene

import app.math.Vector2
import random.RandomUtils
import rs.core.log
import rs.lib.mp.pixi.Rectangle
import app.landscape.download.LandscapeComponent
import app.landscape.download.LandscapeReflection
import yo.lib.mp.model.landscape.eggHunt.Egg
import kotlin.math.PI
import kotlin.math.sin

class OceanEggPart : LandscapeComponent() {
    /**
     * The resting y of the actor's content, set to half the actor's height in `doAttach`.
     */
    private var baseY = 0f
    private var progress = 0f
    /**
     * The time left in the DIVE or FLOAT phase, counted down by the ticker delta.
     */
    private var timer = 0L
    lateinit var actor: EggActor
    lateinit var reflection: LandscapeReflection.ReflectionEntry
    private var phase = Phase.DIVE

    enum class Phase {
        SINK, RISE, FLOAT, DIVE
    }

    val oceanLandscape: Life
        get() = (landscape as OceanLandscape).life

    private val landscapeReflection: LandscapeReflection
        get() = (landscape as OceanLandscape).reflection

    /**
     * Keeps the egg fully submerged while it waits between 1000 and 4000 before it resurfaces.
     */
    private fun resetDive() {
        progress = 1f
        timer = RandomUtils.nextLong(1000L, 4000L)
    }

    private fun resetFloat() {
        progress = 0f
        timer = RandomUtils.nextFloat(500f, 1500f).toLong()
    }

    /**
     * Only DIVE and FLOAT reset their counters. RISE and SINK carry on from the current
     * `progress`.
     */
    private fun setPhase(newPhase: Phase) {
        phase = newPhase
        if (newPhase == Phase.DIVE) {
            resetDive()
        }
        if (newPhase == Phase.FLOAT) {
            resetFloat()
        }
    }

    /**
     * Converts global x 0 and the viewport width into container coordinates. It then picks x
     * between the left edge plus one egg width and the right edge minus one egg width, so the egg
     * surfaces inside the view at a random depth between 70 and 150.
     */
    private fun placeActor() {
        val eggActor = actor
        eggActor.worldZ = RandomUtils.nextFloat(70f, 150f)
        val minX = oceanLandscape.container.globalToLocal(Vector2(0f, 0f)).toArray()[0]
        val maxX = oceanLandscape.container
            .globalToLocal(Vector2(viewport.width, 0f))
            .toArray()[0] - eggActor.width
        eggActor.screenX = RandomUtils.nextFloat(minX + eggActor.width, maxX)
    }

    private fun tick(delta: Long) {
        check(actor.parent != null)
        // the phases advance by the renderer ticker's delta
        val ticker = stage.renderer.ticker
        val elapsed = ticker.delta
        val time = ticker.time
        // `time % 2000` maps onto 0..π, so the sine runs 0→1→0 and the egg dips by up to 5% of its
        // height every 2000. For example, time 1000 gives π/2, which is the full 0.05 × height.
        val bobPhase = time % 2000 * Math.PI.toFloat() / 2000f
        actor.content.y = baseY + 0.05f * actor.height * sin(bobPhase) + progress * actor.height
        // A full sine cycle every 3000 sways the egg between -π/32 and +π/32.
        val swayPhase = time % 3000 * (2f * Math.PI.toFloat()) / 3000f
        actor.content.rotation = sin(swayPhase) * (PI.toFloat() / 32f)
        when (phase) {
            Phase.DIVE -> {
                timer -= elapsed
                if (timer < 0) {
                    timer = 0
                    // A found egg resurfaces invisibly, so it stays hidden from then on.
                    actor.visible = !actor.egg.isFound
                    placeActor()
                    setPhase(Phase.RISE)
                }
            }

            Phase.FLOAT -> {
                timer -= elapsed
                if (timer < 0) {
                    timer = 0
                    setPhase(Phase.SINK)
                }
            }

            Phase.RISE -> {
                // Progress falls linearly, so going from 1 to 0 takes 3000 of the ticker's delta
                // units.
                progress -= elapsed / 3000.0f
                if (progress < 0f) {
                    progress = 0f
                    setPhase(Phase.FLOAT)
                }
            }

            Phase.SINK -> {
                // Sinking speeds up as the egg goes deeper. At progress 0 the step is
                // elapsed/5000, and at 0.5 it is six times larger. For example, elapsed 16 at
                // progress 0.5 gives 16 × 6 / 5000 = 0.0192.
                progress += elapsed * (1f + 10 * progress) / 5000.0f
                if (progress > 1) {
                    progress = 1f
                    actor.visible = false
                    setPhase(Phase.DIVE)
                }
            }
        }
    }

    override fun doDetach() {
        log("OceanEggPart.doDetach()")
        if (actor.parent != null) {
            oceanLandscape.container.removeChild(actor)
        }
        stage.renderer.ticker.onTick.remove(::tick)
        landscapeReflection.removeReflection(reflection)
    }

    override fun doAttach() {
        log("OceanEggPart.doAttach()")
        val eggDataObject: Egg = context.eggHunt.getEgg(15)
        val eggActor = EggActor(eggDataObject, landscapeView)
        eggActor.name = "egg1"
        eggActor.rotation = 0f
        eggActor.scale = 2f
        val clipScale = 2f
        eggActor.clipRect = Rectangle(-eggActor.width * clipScale / clipScale, -eggActor.height, eggActor.width * clipScale, eggActor.height)
        eggActor.height = 35.8f
        // Set after the height is fixed at 35.8, so `baseY` is 17.9.
        baseY = eggActor.height * 0.5f
        eggActor.content.y = baseY
        actor = eggActor
        oceanLandscape.container.addChild(actor)
        reflection = LandscapeReflection.ReflectionEntry(actor)
        reflection.alpha = 0.4f
        landscapeReflection.addReflection(reflection)
        stage.renderer.ticker.onTick.add(::tick)
        // The phase starts as DIVE, so attaching begins with a random submerged wait before the
        // first rise.
        if (phase == Phase.DIVE) {
            resetDive()
        }
    }
}
