/*
 * Runs a sit-and-drink loop at a spot using countdown timers that onUpdate advances, where -1
 * means a timer is off. onActivate marks the spot occupied, hooks the Sit armature's complete
 * events and the state and context listeners, and arms the sit and drink-down timers. onDeactivate
 * undoes those hooks. An expiring drink-down timer starts drinkUp, whose own timer later starts
 * drinkDown, and drinkDown's complete event clears drinking. When the sit or state-check timer
 * expires, the planned script runs once no drink is in progress.
 */
package cat.sitting

import armature.Armature
import armatureevent.TrackEvent
import behavior.Behavior
import behavior.BehaviorManager
import behavior.ScriptCall
import geometry.FloatRange
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rand.randomValue
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.InteractionEvent

class SitDrinkBehavior(man: BehaviorManager, private val spot: SitSpot?) : Behavior(man) {
  private lateinit var sitArmature: Armature
  private var drinking = false
  /**
   * Set when the sit or state-check timer expires, and cleared just before the script runs.
   */
  private var scriptPending = false
  private var drinkDownTimer = -1L
  private var drinkUpTimer = -1L
  private var idleTimer = -1L
  private var sitTimer = -1L
  private var stateCheckTimer = -1L

  private val stateListener = object : EventListener<Any?> {
    override fun onEvent(value: Any?) {
      updateStateTimer()
    }
  }

  private val contextListener = object : EventListener<DeltaEvent> {
    override fun onEvent(value: DeltaEvent) {
      val delta = value.delta as LandscapeContextDelta
      if (delta.all || delta.timeChanged) {
        updateStateTimer()
      }
    }
  }

  /**
   * Casts every complete event to TrackEvent. Finishing drinkDown ends the drink, which lets a
   * pending script run.
   */
  private val drinkListener = object : EventListener<Event> {
    override fun onEvent(value: Event) {
      val event = value as TrackEvent
      if (drinking && event.name == "drinkDown") {
        drinking = false
      }
    }
  }

  /**
   * Requires a drink spot with fill level of at least 2 and no drink already running; a null spot
   * gives false.
   */
  private fun canDrink(): Boolean {
    val drinkSpot = spot?.drinkSpot
    return drinkSpot != null &&
      drinkSpot.fillLevel() >= 2 &&
      !drinking
  }

  private fun startDrinkDown() {
    val state = landscape.stage.spineSystem.animationState
    state.timeScale = 1f
    state.setAnimation("drinkDown", 1)
    scheduleDrinkDown()
  }

  /**
   * During a drink this only re-arms the drink-down timer, so drinkUp is not restarted midway.
   */
  private fun startDrinkUp() {
    if (drinking) {
      scheduleDrinkDown()
      return
    }
    drinking = true
    val state = landscape.stage.spineSystem.animationState
    state.timeScale = 1f
    // Plays on track 1 at normal speed; the drink-up timer then triggers drinkDown.
    state.setAnimation("drinkUp", 1)
    scheduleDrinkUp()
  }

  /**
   * Plans an action for the spot and runs it as a script; without a spot it does nothing.
   */
  private fun runPendingScript() {
    if (spot == null) return
    val action = landscape.actionManager.planner.createAction(landscape, spot)
    val plan = landscape.actionManager.planner.plan(spot, action)
    val script = ScriptCall(landscape, plan)
    landscape.runScript(script)
  }

  private fun scheduleDrinkUp() {
    drinkUpTimer = randomValue(drinkUpRange).toLong()
  }

  private fun scheduleDrinkDown() {
    drinkDownTimer = randomValue(drinkDownRange).toLong()
  }

  private fun scheduleIdle() {
    idleTimer = randomValue(idleRange).toLong()
  }

  private fun drinkAtSpot() {
    if (!canDrink()) return
    // canDrink has already excluded a null spot; the drink spot is consumed before the animation
    // starts.
    val drinkSpot = checkNotNull(spot).drinkSpot ?: return
    drinkSpot.consume(landscape)
    startDrinkUp()
  }

  /**
   * Arms a state check when the spot stops being both enabled and ready, and disarms it once it is
   * both again. The early return skips calls that change nothing, so repeated events do not
   * restart a running check. A spot without a state throws.
   */
  private fun updateStateTimer() {
    if (spot == null) return
    val stateSpot = spot.state ?: throw IllegalStateException("Required value was null.")
    val active =
      stateSpot.isEnabled() &&
        stateSpot.isReady()
    if (active == (stateCheckTimer == -1L)) return
    if (active) {
      stateCheckTimer = -1L
    } else {
      stateCheckTimer = randomValue(stateCheckRange).toLong()
    }
  }

  override fun onLandscapeReady(e: InteractionEvent) {
    runPendingScript()
  }

  fun drinkIfPossible() {
    if (!canDrink()) return
    startDrinkUp()
  }

  /**
   * Undoes onActivate's hooks; since sitArmature is lateinit, calling this first throws.
   */
  override fun onDeactivate() {
    if (spot != null) {
      spot.occupant = null
    }
    sitArmature.removeListener("complete", drinkListener)
    if (spot != null) {
      val stateSpot = spot.state ?: throw IllegalStateException("Required value was null.")
      stateSpot.behavior.removeEventListener(stateListener)
    }
    landscape.context.contextChanged.removeEventListener(contextListener)
  }

  override fun onActivate() {
    if (spot != null) spot.occupant = landscape
    landscape.setControlsEnabled(false)
    // Throws when the host has no Sit armature.
    val armature = landscape.actorHost.getArmature("Sit") ?: throw IllegalStateException("Required value was null.")
    sitArmature = armature
    armature.state.setDefaultAnimation("drinkUp")
    armature.addListener("complete", drinkListener)
    landscape.actorHost.setInteractive(true)
    val actionManager = landscape.actionManager
    // Enqueues only when nothing is queued, so activating again adds no duplicate.
    if (!actionManager.hasAction(landscape)) {
      actionManager.enqueue(landscape)
    }
    if (spot != null) {
      val stateSpot = spot.state ?: throw IllegalStateException("Required value was null.")
      // The sit delay comes from the spot state's sitDuration range.
      sitTimer = randomValue(stateSpot.sitDuration).toLong()
    }
    landscape.context.contextChanged.addEventListener(contextListener)
    if (spot != null) {
      val stateSpot = spot.state ?: throw IllegalStateException("Required value was null.")
      stateSpot.behavior.addEventListener(stateListener)
    }
    landscape.actorHost.animator.state.clear()
    scheduleDrinkDown()
  }

  override fun onUpdate(elapsed: Long) {
    // Each timer counts down by elapsed and fires only once below zero, then resets to -1. For
    // example, 30 with steps of 16 reaches 14, then -2, and fires on the second step.
    if (drinkDownTimer != -1L && run {
        drinkDownTimer -= elapsed;
        drinkDownTimer
      } < 0L) {
      drinkDownTimer = -1L
      startDrinkUp()
    }
    if (drinkUpTimer != -1L && run {
        drinkUpTimer -= elapsed;
        drinkUpTimer
      } < 0L) {
      drinkUpTimer = -1L
      startDrinkDown()
    }
    if (idleTimer != -1L && run {
        idleTimer -= elapsed;
        idleTimer
      } < 0L) {
      idleTimer = -1L
      drinkAtSpot()
      // The idle timer re-arms after every drink attempt, so once started it repeats.
      scheduleIdle()
    }
    if (sitTimer != -1L && run {
        sitTimer -= elapsed;
        sitTimer
      } < 0L) {
      sitTimer = -1L
      scriptPending = true
    }
    if (stateCheckTimer != -1L && run {
        stateCheckTimer -= elapsed;
        stateCheckTimer
      } < 0L) {
      stateCheckTimer = -1L
      scriptPending = true
    }
    // A pending script waits until any drink has finished. The flag is cleared before the
    // script runs, so it runs once per request.
    if (scriptPending && !drinking) {
      scriptPending = false
      runPendingScript()
    }
  }

  companion object {
    /**
     * These ranges use the same units as onUpdate's elapsed, since timers are counted down by it
     * directly.
     */
    private val drinkDownRange = FloatRange(5000f, 60_000f)
    private val drinkUpRange = FloatRange(2000f, 4000f)
    private val idleRange = FloatRange(5000f, 60_000f)
    private val stateCheckRange = FloatRange(2000f, 10000f)
  }
}
