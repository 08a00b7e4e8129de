/*
 * Drives the village house door as a Spine actor: it builds and places the actor, picks the skin
 * from the current region and swaps it when the region changes, and plays door animations on track
 * 0. Spine events from those animations come back through a per-entry listener to handleDoorEvent,
 * which matches the event name and then marks the door state open or closed or plays a sound. A
 * tap on the door runs playDoorCycle, which either plays the full open-and-close sequence or hands
 * control to grandpa's script. dispose must be called to drop the region subscription.
 */
package app.village

import actor2.SpineLandscapeActor
import app.actor.RegionTracker
import app.actor.SeasonalLandscape
import app.actor.VillageLifePart
import app.grandpa.GameController as VillageActorController
import app.landscape.download.LandscapeView
import random.Randomizer
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sound.playSound

class DoorController(private val spineObject: SpineObject, private val view: LandscapeView) {
    private val landscape: SeasonalLandscape = view.landscape as SeasonalLandscape
    /**
     * scene is read again from the landscape on each access, while container is captured once at
     * construction.
     */
    private val scene: VillageLifePart get() = landscape.life
    private val container = scene.container
    /**
     * Event names matched by handleDoorEvent, by index: 0 opens the door, 1 does nothing, 2 plays
     * the close sound, 3 closes, 4 knocks and 5 slams.
     */
    private val animationNames = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam")
    private val openSoundRandom = Randomizer(2)
    private val closeSoundRandom = Randomizer(2)
    val doorActor: SpineLandscapeActor

    private val grandpaScript get() = scene.grandpaActor.script as VillageActorController
    private val doorState get() = landscape.house.doorState

    init {
        applySkin(spineObject)
        // A zero default mix means successive animations switch without crossfading.
        spineObject.defaultMix = 0f
        val door = SpineLandscapeActor(view, spineObject)
        door.name = "door_spn"
        door.animationName = "idle"
        door.isZOrderUpdateEnabled = true
        door.scale = 1.046875f
        door.worldX = -3f
        door.worldY = 0.0f
        door.worldZ = SeasonalLandscape.doorZ()
        doorActor = door
        val actor = doorActor
        actor.updateHitRect()
        // The tap goes through scene.doorController rather than through this instance directly.
        actor.onMotion.add {
            if (it.isTap()) {
                scene.doorController.playDoorCycle()
            }
        }
        p("actor.onMotion=" + actor.onMotion)
        container.addChild(doorActor)
        // Stays subscribed until dispose removes the same bound reference.
        landscape.regionTracker.changed.add(::onCultureChange)
    }

    private fun applySkin(spineObject: SpineObject) {
        // WEST gets the american skin; every other region gets russian.
        if (landscape.regionTracker.region == RegionTracker.Region.WEST) {
            spineObject.skeleton.setSkin("american")
        } else {
            spineObject.skeleton.setSkin("russian")
        }
    }

    private fun onCultureChange(tracker: RegionTracker) {
        applySkin(spineObject)
    }

    /**
     * Closes the door
     */
    private fun closeDoor() {
        doorState.setOpen(false)
    }

    private fun onOpenEnd() {
    }

    private fun playCloseSound() {
        // The clip index is one more than the randomizer's result and selects among the numbered
        // door_close files.
        val i = closeSoundRandom.next(5) + 1
        scene.snowFx.playSound("village/door_close_$i.ogg", 0.05f, 0f)
    }

    /**
     * Marks the door open and plays the open door sound
     */
    private fun openDoor() {
        doorState.setOpen(true)
        val i = openSoundRandom.next(5) + 1
        scene.snowFx.playSound("village/door_open_$i.ogg", 0.05f, 0f)
    }

    /**
     * Play the knock door sound
     */
    private fun playKnock() {
        scene.snowFx.playSound("village/knock.ogg", 0.3f, 0f)
    }

    /**
     * Play the slam door sound
     */
    private fun playSlam() {
        scene.snowFx.playSound("village/slam.ogg", 0.3f, 0f)
    }

    fun dispose() {
        landscape.regionTracker.changed.remove(::onCultureChange)
    }

    /**
     * Return true if the animation exists
     */
    fun hasAnimation2(animationName : String): Boolean {
        return spineObject.state.hasAnimation(animationName)
    }

    /**
     * Returns true when track 0 is empty or its idle animation has completed.
     */
    val isIdleComplete: Boolean
        get() {
            val state = spineObject.state
            val track0 = state.getCurrent(0) ?: return true
            val animName = track0.animationName ?: return true
            return animName == "idle" && track0.isComplete
        }

    /**
     * Plays the door opening and closing animation, or lets grandpa's script react while it is active
     */
    fun playDoorCycle() {
        // With the script not running, the door plays five steps on track 0: open, two idle holds,
        // close, then the plain idle that isIdleComplete waits for. A non-interruptible script
        // blocks the whole sequence.
        if (!grandpaScript.isRunning) {
            if (!grandpaScript.isNonInterruptible()) {
                playAnimation("open_full", timeScale = 1f)
                playAnimation("idle_full", timeScale = 1f, queued = true)
                playAnimation("idle_full", timeScale = 1f, queued = true)
                playAnimation("close_full", timeScale = 1f, queued = true)
                playAnimation("idle", timeScale = 1f, queued = true)
            }
        } else {
            // While the script runs, a tap either sends it back to its idle script during a
            // transition or makes it pick a new action.
            if (grandpaScript.isTransitioning()) {
                grandpaScript.runIdleScript()
            } else {
                grandpaScript.pickAndRunAction()
            }
        }
    }

    /**
     * Plays animation with name animName at given timeScale
     * @param animName Is the animation name
     * @param timeScale The time scale
     * @param queued Passed to [SpineObject.setAnimation]; when false the handler is first called with event 0
     */
    fun playAnimation(animName: String, timeScale: Float, queued: Boolean = false): SpineTrackEntry? {
        val entry = spineObject.setAnimation(0, animName, false, queued)
        // For a missing animation the entry is null; the failure is logged and null is returned
        // before any time scale or listener is set.
        if (entry.isNull()) {
            rs.core.severe("===" + doorActor.name + ": No such animation \"" + animName + "\" track:0")
            return null
        }
        entry.timeScale = timeScale
        setupTrackListeners(queued, entry) { i, s -> handleDoorEvent(this, i, s) }
        // Advances the state by zero time so the new entry takes effect at once rather than on the
        // next frame update.
        spineObject.update(0f)
        return entry
    }

    fun startAnimation(animName: String, timeScale: Float): SpineTrackEntry? = playAnimation(animName, timeScale)

    fun queueAnimation(animName: String, timeScale: Float, queued: Boolean): SpineTrackEntry? = playAnimation(animName, timeScale, queued)

    /** Whether the door is done with what it played (see [isIdleComplete]). */
    fun isReady(): Boolean = isIdleComplete

    companion object {
        private fun setupTrackListeners(
            queued: Boolean,
            entry: SpineTrackEntry,
            handler : (i : Int, name: String) -> Unit
        ) {
            // Queued entries forward event codes 0, 3 and 5. Immediate ones forward 3 and 5 and
            // also call the handler once right away with code 0 and an empty name. With
            // handleDoorEvent as the handler only code 5 acts, so that call has no effect.
            if (queued) {
                entry.listener = { state, i, e, name ->
                    forwardTrackEvent(
                        handler, state, i, e, name
                    )
                }
            } else {
                handler(0, "")
                entry.listener = { state, i, e, name ->
                    forwardDoorEvent(
                        handler, state, i, e, name
                    )
                }
            }
        }

        private fun forwardTrackEvent(
            handler: (i: Int, name: String) -> Unit,
            parameter: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            if (i == 0 || i == 3 || i == 5) {
                handler(i, name)
            }
        }

        private fun forwardDoorEvent(
            handler: (i: Int, name: String) -> Unit,
            parameter: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            if (i == 3 || i == 5) {
                handler(i, name)
            }
        }

        private fun handleDoorEvent(door: DoorController, i: Int, name: String) {
            // Codes other than 5 are ignored, and a name not in animationNames, such as an empty
            // one, matches nothing.
            if (i == 5) {
                if (name == door.animationNames[0]) {
                    door.openDoor()
                } else if (name == door.animationNames[1]) {
                    door.onOpenEnd()
                } else if (name == door.animationNames[2]) {
                    door.playCloseSound()
                } else if (name == door.animationNames[3]) {
                    door.closeDoor()
                } else if (name == door.animationNames[4]) {
                    door.playKnock()
                } else if (name == door.animationNames[5]) {
                    door.playSlam()
                }
            }
        }
    }
}
