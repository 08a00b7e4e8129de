/*
 * Keeps the cat busy with an endless alternation of a random wait and one behaviour script.
 * doStart begins with a wait. When that DelayScript child finishes, idleEndListener leads through
 * scheduleIdleAction to startIdle, and when the chosen behaviour finishes, wanderEndListener
 * schedules the next wait. Both steps check isRunning and isFinished first, so the loop stops once
 * the controller ends. One lazily built Random, seeded from the clock, makes every random choice
 * here.
 */
package cat.actor

import actor2.SpineLandscapeActor
import geometry.DebugFlags
import geometry.Platform
import app.actor.SeasonalLandscape
import script.DelayScript
import script.Script
import rs.lib.mp.gl.actor.ActorController as ActorScript
import kotlin.random.Random

class CatScheduler(private val spineActor: SpineLandscapeActor): ActorScript(spineActor ) {
    private val landscape2 = spineActor.landscapeView
    private val villageLandscape = (landscape2.landscape as SeasonalLandscape).life
    private val catModel: Random by lazy { createCatModel() }



    private fun createCatModel(): Random {
        return Random(Platform.currentTimeMillis())
    }

    private val idleEndListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            onIdleEnded()
        }
    }

    private val wanderEndListener = object : Script.ScriptListener {
        override fun onFinish(script: Script) {
            onWanderEnded()
        }
    }

    private fun onWanderEnded() {
        this.scheduleWander()
    }

    private fun onIdleEnded() {
        this.scheduleIdleAction()
    }

    // Runs the script once the actor is ready
    private fun runScript(script: Script) {
        // Passing wanderEndListener means the end of the script schedules the next random wait.
        this.spineActor.whenReady { _ -> this.runChild(script, this.wanderEndListener) }
    }

    fun runScriptNow(script: Script) {
        this.runChild(script, this.wanderEndListener)
    }

    fun startIdle() {
        // With the ambient controller attached the cat walks to the backyard; otherwise it roams,
        // given 0 or 1 since nextInt(2) excludes 2.
        if (this.villageLandscape.ambientController.isAttached()) {
            this.runScript(WalkToBackyard(this.spineActor))
        }
        else {
            this.startRoam(this.catModel.nextInt(2))
        }
    }

    fun startRoam(node: Int) {
        this.runScript(RoamingCat(this.spineActor, node))
    }

    fun queuePlainIdle() {
        this.spineActor.whenReady { _ -> this.runChild(PlainIdle(this.spineActor), this.wanderEndListener) }
    }

    // Waits a random time before the next idle action
    private fun scheduleWander() {
        if (!this.isFinished && this.isRunning) {
            // Between 25000 and 34999 ms, as the upper bound is exclusive.
            val idleTime = catModel.nextLong(25000L, 35000L)
            val delay = DelayScript(idleTime)
            delay.setTicker(this.landscape2.context.ticker)
            this.runChild(delay, this.idleEndListener)
        }
    }

    private fun scheduleIdleAction() {
        if (this.isFinished || !this.isRunning) {
            return
        }
        this.startIdle()
    }

    override fun doStart() {
        // With the debug flag set this returns before super.doStart, so neither the loop nor the
        // base start runs.
        if (DebugFlags.disableCat) return
        this.scheduleWander()
        super.doStart()
    }
}
