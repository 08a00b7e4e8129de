/*
 * Keeps tractors appearing on a Spine landscape actor in a repeating cycle: wait a random delay,
 * check, spawn, then wait again. onStart runs a DelayScript on the landscape ticker. When it
 * finishes, trySpawn either waits again or loads the actor and runs a VillageTractor script. When
 * that script finishes, the next delay is scheduled. The cycle ends once trySpawn's guard fails,
 * because nothing schedules the next delay after that.
 */
package village.vehicle

import actor2.SpineLandscapeActor
import app.landscape.download.LandscapeView
import geometry.DebugFlags
import geometry.Platform
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script
import app.actor.SeasonalLandscape as VillageLandscape
import app.actor.VillageLifePart
import yo.nativeland.village.horse.ScriptHorseController

class TractorSpawner(private val actor: SpineLandscapeActor) : ActorController(actor) {
    private val landscapeView: LandscapeView = actor.landscapeView
    /**
     * The random source is seeded with the current time and created on first use.
     */
    private val settings by lazy { createSettings() }
    /**
     * Resolved on first use. The cast throws if the landscape is not a SeasonalLandscape.
     */
    private val villageLandscape by lazy { resolveVillageLandscape(this) }

    private val checkListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(s: Script) {
            trySpawnFromListener(this@TractorSpawner)
        }
    }

    private val spawnListener: Script.ScriptListener = object : Script.ScriptListener {
        override fun onFinish(s: Script) {
            scheduleFromListener(this@TractorSpawner)
        }
    }

    private val horseScript: ScriptHorseController
        get() = villageLandscape.horseActor.script as ScriptHorseController

    override fun onStart() {
        scheduleSpawn()
        super.onStart()
    }

    private fun scheduleSpawn() {
        // The delay is drawn from the inclusive range 240000..900000.
        val script = DelayScript(settings.nextInt(spawnInterval))
        script.setTicker(landscapeView.context.ticker)
        runScript(script, checkListener)
    }

    private fun trySpawn() {
        // If the controller is disposed, stopped or under test, nothing is rescheduled, so the
        // cycle stops here.
        if (!isDisposed && isRunning && !DebugFlags.isTesting) {
            // While the horse script is busy, a tractor is not spawned; another random delay is
            // scheduled instead.
            if (horseScript.isBusy()) {
                scheduleSpawn()
            } else {
                spawnTractor()
            }
        }
    }

    fun spawnTractor(layer: Int = 0) {
        // nextInt(2) yields 0 or 1, the only start types VillageTractor.start accepts; any other
        // value throws there.
        requestTractor(settings.nextInt(2), layer)
    }

    private fun requestTractor(startType: Int, layer: Int) {
        // The loaded actor reaches addTractor as it, and the tractor's finish listener restarts
        // the delay cycle.
        actor.loadAndRun { addTractor(startType, layer, this, it) }
    }

    companion object {
        private val spawnInterval = 240000..900000

        private fun createSettings(): Random {
            return Random(Platform.currentTimeMillis())
        }

        private fun resolveVillageLandscape(spawner: TractorSpawner): VillageLifePart {
            val landscape = spawner.landscapeView.landscape
            return (landscape as VillageLandscape).life
        }

        private fun addTractor(startType: Int, layer: Int, spawner: TractorSpawner, it: SpineLandscapeActor) {
            spawner.runScript(VillageTractor(it, startType, layer), spawner.spawnListener)
        }

        private fun scheduleFromListener(spawner: TractorSpawner) {
            spawner.scheduleSpawn()
        }

        private fun trySpawnFromListener(spawner: TractorSpawner) {
            spawner.trySpawn()
        }
    }
}
