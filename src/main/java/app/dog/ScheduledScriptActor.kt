/*
 * Cycles a dog's scripts. After start it runs a DelayScript of 25000 to 34999, and when that
 * finishes, a BenchEntranceScript with random index 0 to 4 starts once the spine actor is loaded.
 * That script's finish schedules the next delay. Scripts started through playScript or playAction
 * use the same listener, so they also lead back into the delay. Disposal, an unstarted controller
 * or test mode break the cycle.
 */
package app.dog

import rs.lib.mp.gl.actor.ActorController as ScriptController
import script.DelayScript
import script.Script
import actor2.SpineLandscapeActor
import geometry.DebugFlags
import geometry.Platform
import app.actor.SeasonalLandscape as VillageLandscape
import app.actor.VillageLifePart
import kotlin.random.Random

class ScheduledScriptActor(spineActor: SpineLandscapeActor) : ScriptController(spineActor) {
    private val spineActor = spineActor
    private val landscape = this.spineActor.landscapeView
    /**
     * The as cast throws ClassCastException unless the landscape is the imported VillageLandscape
     * type.
     */
    private val village: VillageLifePart = (landscape.getLandscape() as VillageLandscape).life
    private val pixiStage = village.getContainer()
    private val walkScriptListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            requestRandomAction()
        }
    }
    private val idleScriptListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            scheduleWalk()
        }
    }
    /**
     * Seeded from the platform clock on first use.
     */
    private val rnd by lazy { Random(Platform.getTimeMillis()) }

    fun getCurrentScript(): Script? {
        return currentScript
    }

    override fun onStarted() {
        scheduleWalk()
        super.onStarted()
    }

    private fun scheduleWalk() {
        if (isDisposed) return
        if (!isStarted) return

        val delay = rnd.nextLong(25000L, 35000L)
        val script = DelayScript(delay)
        script.setTicker(landscape.getContext().ticker)
        runScript(script, walkScriptListener)
    }

    private fun requestRandomAction() {
        if (isDisposed) return
        if (!isStarted) return
        // In test mode no entrance script starts, so nothing schedules another delay until a play
        // call.
        if (DebugFlags.isTestMode) return

        spineActor.whenLoaded { _ -> playRandomAction() }
    }

    private fun playRandomAction() {
        val index = rnd.nextInt(5)

        val s = BenchEntranceScript(spineActor, index)
        runScript(s, idleScriptListener)
    }

    fun playScript(script: Script) {
        runScript(script, idleScriptListener)
    }

    fun playDefaultAction() {
        playAction(-1)
    }

    fun playAction(index: Int) {
        spineActor.whenLoaded { _ -> playActionAt(index) }
    }

    private fun playActionAt(index: Int) {
        runScript(BenchEntranceScript(spineActor, index), idleScriptListener)
    }
}
