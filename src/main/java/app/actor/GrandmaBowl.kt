/*
 * Lazily builds one Spine bowl actor for the village life part, loads it in the background and
 * places it in the life container at the spine node 2 position offset by bowlSize. ensureBowl
 * creates and caches the actor on first use and runs its callback once loading ends; later calls
 * run the callback at once with the cached actor. showBowl goes through ensureBowl to placeBowl,
 * while removeBowl and isAttached act on the cached reference. Each new GrandmaBowl replaces the
 * shared companion instance.
 */
package app.actor

import actor2.SpineLandscapeActor
import app.math.Vector2

class GrandmaBowl(private val life: VillageLifePart) {
    private var bowl: SpineLandscapeActor? = null

    init {
        instance = this
    }

    /** Where the bowl stands: point 2 offset by the bowl size. */
    fun position(): Vector2 = life.spineState.node(2).position().offset(bowlSize)

    /** The bowl goes back to full, before the grandma serves or takes it in again. */
    fun resetBowl() {
        bowl?.let { if (it.spine.isLoaded) it.spine.setAnimation(0, "full", true) }
    }

    fun showBowl() {
        ensureBowl { placeBowl(it) }
    }

    /**
     * True when the bowl has any parent; false when no bowl has been made yet.
     */
    fun isAttached(): Boolean = bowl?.parent != null

    fun removeBowl() {
        bowl?.let { life.container.removeChild(it) }
    }

    fun ensureBowl(callback: ((SpineLandscapeActor) -> Unit)? = null): SpineLandscapeActor {
        bowl?.let {
            callback?.invoke(it)
            return it
        }

        val actor = SpineLandscapeActor(life.landscapeView)
        actor.setName("bowl")
        actor.assetFolder = "grandma"
        actor.assetId = actor.assetFolder
        actor.assetFiles = arrayOf("${actor.getName()}.skel")
        actor.animationName = "animation"
        actor.setScale(0.78f)
        // Cached before loading starts, so a second call made before loading ends gets its
        // callback at once with this same actor.
        bowl = actor

        actor.loadAndRun { invokeCallback(callback, actor, it) }
        return actor
    }

    private fun placeBowl(actor: SpineLandscapeActor) {
        if (actor.parent != null) life.container.removeChild(actor)
        // A zero mix makes the switch to "full" instant instead of blending from the current
        // animation.
        actor.spine.defaultMix = 0f
        actor.spine.setAnimation(0, "full", true)
        val position = position()
        actor.setWorldPositionXZ(position)
        actor.worldY = 2f
        life.container.addChild(actor)
    }

    private fun invokeCallback(callback: ((SpineLandscapeActor) -> Unit)?, actor: SpineLandscapeActor, loaded: SpineLandscapeActor) {
        callback?.invoke(actor)
    }


    companion object {
        /** The bowl of the village shown last. */
        lateinit var instance: GrandmaBowl

        val bowlSize = Vector2(43f, 55f)
    }
}
