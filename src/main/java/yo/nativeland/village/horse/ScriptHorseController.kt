package yo.nativeland.village.horse

import actor2.SpineLandscapeActor
import app.village2.HorseActor
import geometry.DebugFlags
import geometry.Platform
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script

/**
 * Drives the horse: a wait of 25 to 35 s, then one horse script, then a wait again. Once the
 * grandpa has asked for a ride ([setRequested]) the next script brings the cart (or, in winter,
 * the sleigh) with him on it.
 */
class ScriptHorseController(private val actor: SpineLandscapeActor) : ActorController(actor) {
    private val random by lazy { Random(Platform.currentTimeMillis()) }
    private var requested = false

    private val idleListener = object : Script.ScriptListener {
        override fun onFinish(s: Script) = runNextAction()
    }

    private val actionListener = object : Script.ScriptListener {
        override fun onFinish(s: Script) = scheduleIdle()
    }

    fun isRequested() = requested

    fun setRequested(value: Boolean) {
        requested = value
    }

    /** Whether a horse script (not a wait) runs now. */
    fun isBusy(): Boolean {
        val s = currentScript
        return s != null && s !is DelayScript && s.isRunning
    }

    /** Runs the horse script; the waits go on after it. */
    fun playScript(script: Script) {
        runScript(script, actionListener)
    }

    /** Runs a horse script of the start type; unless forced, only when the horse is not busy. */
    fun runAction(startType: Int, force: Boolean) {
        if (!force && isBusy()) return
        actor.whenLoaded { playScript(HorseActor(actor, startType)) }
    }

    /** Goes back to the waits, after the grandpa gave up his ride. */
    fun resume() {
        requested = false
        if (!isBusy()) scheduleIdle()
    }

    override fun onStarted() {
        scheduleIdle()
        super.onStarted()
    }

    private fun scheduleIdle() {
        if (isDisposed || !isRunning) return
        runScript(DelayScript(random.nextLong(25000L, 35000L)), idleListener)
    }

    private fun runNextAction() {
        if (isDisposed || !isRunning || DebugFlags.isTesting) return
        val startType = if (requested) {
            requested = false
            val winter = actor.landscapeView.context.model.season.id == "winter"
            (if (winter) 4 else 2) + random.nextInt(2)
        } else {
            listOf(0, 1, 6, 7).random(random)
        }
        runAction(startType, true)
    }
}
