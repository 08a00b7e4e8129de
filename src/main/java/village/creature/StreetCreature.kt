/*
 * Gives a street creature a one-shot vertical hop and positional sound. start records the current
 * world y and arms the hop. Once startDelay has passed, tick lifts the creature along a triangle
 * peaking at maxDeltaY halfway through duration and restores the recorded y at the end. playSound
 * plays a random name from sounds with distance-scaled volume and screen-based pan.
 */
package village.creature

import random.RandomUtils
import life.BaseCreature
import street.StreetLife
import kotlin.math.abs

abstract class StreetCreature(private val streetCreatureContext: StreetCreatureContext) : BaseCreature(streetCreatureContext) {
    @JvmField
    var sounds: Array<String>? = null
    private var isAnimation = false

    private var elapsedTicks = 0f
    private var stubY = 0f
    private var maxDeltaY = 40f
    private var duration = 250f
    private var startDelay: Float = 0f
    @JvmField
    var volume: Float = 1f

    fun getWelriVex(): StreetLife {
        return streetCreatureContext.getWelriVex()
    }

    fun start() {
        // A call during a running hop is ignored, so the recorded base y stays the first one.
        if (isAnimation) return

        this.stubY = getWorldY()
        isAnimation = true
        elapsedTicks = 0f
    }

    protected fun playSound() {
        val ls = landscapeView.getSoundContext().getSoundPool() ?: return
        val avariant = sounds ?: return
        val index = RandomUtils.randomItem(avariant)
        var soundVolume = volume
        // attenuate by distance relative to the street's reference depth
        if (!getWelriVex().speedFactor.isNaN()) {
            // For example, speedFactor 100 at world z 200 scales the volume by 0.25; the result is
            // then clamped to 0..1.
            soundVolume *= getWelriVex().speedFactor * getWelriVex().speedFactor / (getWorldZ() * getWorldZ())
        }
        val maxPan = 1f
        // Pan is -1 at screen x 0, 0 at mid width and 1 at the view's width, clamped to -1..1.
        var pan = maxPan * (getScreenX() / landscapeView.getViewWidth() * 2 - 1)
        ls.play("core/" + index, 1f.coerceAtMost(0f.coerceAtLeast(soundVolume)), 1f.coerceAtMost((-maxPan).coerceAtLeast(pan)))
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setStartDelay(delay: Float) {
        this.startDelay = delay
    }
    fun setAmplitude(amplitude: Float) {
        this.maxDeltaY = amplitude
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        if (isDisposed) return
        if (!isAnimation) return
        elapsedTicks += deltaTime

        val t = elapsedTicks - startDelay
        if (t < 0f) return
        val progress = t / this.duration
        if (progress > 1) {
            elapsedTicks = 0f
            isAnimation = false
            setWorldY(stubY)
            return
        }
        // rises to maxDeltaY at the middle of the jump and comes back down
        val delta = 0.5f - abs(progress - 0.5f)
        // With duration 250, t 62.5 gives progress 0.25 and a lift of half maxDeltaY, and t 125
        // gives the full maxDeltaY.
        val multiplier = delta * 2
        setWorldY(stubY + maxDeltaY * multiplier)
    }
}
