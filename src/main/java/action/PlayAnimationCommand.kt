/*
 * Sets one or more animations on track 0 at start. The first uses the given restart flag and the
 * rest always restart. Unless waitForFinish is set, update3 waits on track 0 with a callback that
 * zeroes the actor's velocity; with waitForFinish set, update3 does nothing.
 */
package action

open class PlayAnimationCommand(
    animations: List<String>,
    restart: Boolean,
    waitForFinish: Boolean
) : Command() {
    override val description: String
        get() = "playAnimation($animations)"

    init {
        require(animations.isNotEmpty())
        // waitForFinish is allowed only with a single animation.
        require(animations.size == 1 || !waitForFinish)
    }

    private val animationCount: Int
        get() = animations.size

    private fun zeroOffset(command: PlayAnimationCommand) {
        val v = command.character.velocity.data
        v[0] = 0.0f
        v[1] = 0.0f
        v[2] = 0.0f
    }

    override fun update3(dtSec: Float) {
        if (waitForFinish) return
        character.waitForTrack(0, dtSec) { zeroOffset(this) }
    }

    override fun start() {
        character.setAnimation(0, animations[0], waitForFinish, restart)
        for (i in 1 until animationCount) {
            character.setAnimation(0, animations[i], waitForFinish, true)
        }
    }

    private val animations = animations
    private val restart = restart
    private val waitForFinish = waitForFinish

    constructor(animName: String, restart: Boolean = false, waitForFinish: Boolean = false) : this(listOf(animName), restart, waitForFinish)
}
