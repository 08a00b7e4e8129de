/*
 * Keeps cows coming on one landscape actor. doStart schedules a delay of 25 to 35 seconds, the end
 * of that delay calls trySpawn, and the end of the spawned cow's script schedules the next delay.
 * Spawning is skipped once the runner is finished or not running, or in debug mode.
 */
package dordalia

import actor2.SpineLandscapeActor
import geometry.DebugFlags
import geometry.Platform
import rs.lib.mp.gl.actor.ActorController as ActorScriptRunner
import script.DelayScript
import script.Script
import kotlin.random.Random

class CowSpawner(private val spineActor: SpineLandscapeActor) : ActorScriptRunner(spineActor) {
    private val landscape = spineActor.landscapeView
    private val random by lazy { Random(Platform.currentTimeMillis()) }
    val script: Script get() = currentScript

    private val scheduleCallback = object : Script.ScriptListener {
        override fun onFinish(s: Script) = trySpawn()
    }

    private val scriptCallback = object : Script.ScriptListener {
        override fun onFinish(s: Script) = scheduleSpawn()
    }

    fun runScript(script: Script) = startScript(script, scriptCallback)
    /**
     * nextInt(3) gives 0, 1 or 2, which spawnCows passes to CowScript as its start type.
     */
    fun spawnRandomCows() = spawnCows(random.nextInt(3))

    fun spawnCows(count: Int) = spineActor.loadAndRun { _ ->
        val cow = CowScript(spineActor, count)
        startScript(cow, scriptCallback)
    }

    private fun scheduleSpawn() = DelayScript(random.nextLong(25000L, 35000L)).run {
        setTicker(landscape.getContext().ticker)
        startScript(this, scheduleCallback)
    }

    private fun trySpawn() {
        if (!isFinished && isRunning && !DebugFlags.isDebug)
            spawnRandomCows()
    }

    override fun doStart() {
        scheduleSpawn()
        super.doStart()
    }
}
