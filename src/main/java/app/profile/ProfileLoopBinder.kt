/*
 * Drives an ArmatureBody in place of the base class's Spine track calls, and relays loop
 * completions from its child armature named "Profile". setAnimation ignores the track, loop and
 * force arguments and only selects and plays the named animation. bindProfile moves the listener
 * to the newly found child, and each loopComplete event fires changeSignal.
 */
package app.profile

import actor2.SpineAnimationBase
import armature.ArmatureBody
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import skeleton.ChildArmature

class ProfileLoopBinder(
    private val container: Container,
    private val armatureBody: ArmatureBody,
) : SpineAnimationBase(container) {

    private var loopSource: ChildArmature? = null

    private val loopListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            changeSignal.fire()
        }
    }

    override fun setAnimation(trackIndex: Int, name: String, loop: Boolean, force: Boolean) {
        armatureBody.selectAnimation(name)
        armatureBody.play()
    }

    fun setLoopEnabled(enabled: Boolean) {
        armatureBody.setLooping(enabled)
    }

    fun bindProfile(id: String) {
        // Removing the listener from the previous source first means repeated calls do not stack
        // listeners.
        loopSource?.let { source ->
            source.removeEventListener("loopComplete", loopListener)
        }
        val source = armatureBody.findChildArmature("Profile")
        loopSource = source
        source?.addEventListener("loopComplete", loopListener)
    }
}
