/*
 * Plays one fixed animation for grandpa, given at construction, after queueing the skeleton and
 * default skin states. For "sleigh/idle" it also sets a random forward head variation and
 * lengthens some head delays.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.PlayAnimationCommand
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import random.RandomUtils
import character.HandHeadAnimations

class SingleAnimationScene(controller: VillageActorController, actor: SpineLandscapeActor, private val animation: String, winterMode: Int):
    UmbrellaActor("grandpa_single_animation", controller, actor, winterMode) {

    private val animations = arrayOf(
        "sleigh/idle",
    )

    /**
     * For the sleigh idle, head animation names[1] and "head" wait a random 7 to 14 s, and all
     * other head animations wait 1 s.
     */
    override fun getHeadDelay(headAnim: String): Float {
        return when (animation) {
            animations[0] -> when (headAnim) {
                HandHeadAnimations.names[1], "head" -> RandomUtils.nextFloat(7f, 14f)
                else -> 1f
            }
            else -> super.getHeadDelay(headAnim)
        }
    }

    override fun onInit() {
        // No lazy actions for single-animation scenes.
    }

    override fun onStarted() {
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)
        // Queued after the skin states, so the animation plays on the reset skin.
        queueByClass(PlayAnimationCommand::class, animation, false, true, true)
        if (animation == animations[0]) {
            setHeadVariation(HandHeadActor.HeadVariation.RANDOM_FORWARD)
        }
        super.onStarted()
    }

    companion object
}
