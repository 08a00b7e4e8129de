/*
 * Script that rides a man on a bike along world X each tick, turning the shatun and switching
 * between pedaling and coasting on a random timer. doStart marks the man busy, finds the shatun
 * and, when d_2.b.f() is below 0.8 and speed is positive, starts the timer. doTick moves the man
 * by vx·dt, spins the shatun only while pedaling, flips the mode when the timer runs out and
 * finishes once the man passes limitX. doFinish clears the busy flag and calls exited unless
 * cancelled.
 */
package bike

import random.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import town.Man
import town.ManBody
import town.ManScript
import u6.d_2

class BikeRider(man: Man, private val bike: Bike) : ManScript(man) {
    private lateinit var shatun: DisplayObject

    /**
     * NaN means no limit; setLimitX turns the check on.
     */
    private var limitX = Float.NaN

    /**
     * -1 marks the timer as off; only doStart can first arm it.
     */
    private var blinkTimer = -1f

    /**
     * True while pedaling: the shatun turns and the body animation plays.
     */
    private var flipped = true

    private fun resetTimer() {
        if (flipped) {
            // Both branches draw the same 2000 to 8000 range.
            blinkTimer = RandomUtils.randomFloat(2f, 8f) * 1000
        } else {
            blinkTimer = RandomUtils.randomFloat(2f, 8f) * 1000
        }
    }

    private fun updateLight() {
        actor.body().setPlaying(isPlaying() && flipped)
    }

    fun setLimitX(value: Float) {
        limitX = value
    }

    override fun doFinish() {
        if (isCancelled) return
        man.setBusy(false)
        man.exited()
    }

    override fun doPlay(value: Boolean) {
        if (actor.isDisposed()) return
        updateLight()
    }

    override fun doStart() {
        man.setBusy(true)
        shatun = bike.bikeClip.getChildByName("shatun")
        (man.body() as ManBody).refresh()
        updateLight()
        // The right side is always 0, so this asks only for a positive speed.
        if (d_2.b.f() < 0.8 && man.currentSpeed() > 0 * man.vectorScale * man.getScale()) {
            resetTimer()
        }
    }

    override fun doTick(dt: Long) {
        actor.setWorldX(actor.getWorldX() + actor.vx * dt)
        if (flipped) {
            shatun.setRotation(shatun.getRotation() + bike.wheelSpeed * dt)
        }
        // Periodically toggle between pedaling and coasting
        if (blinkTimer != -1f) {
            blinkTimer -= dt
            if (blinkTimer < 0) {
                flipped = !flipped
                updateLight()
                resetTimer()
            }
        }
        if (!limitX.isNaN()) {
            // Example: direction 1, limitX 100, x moving from 102 to 98 is clamped to 100 and
            // finishes.
            if (actor.getDirection() == 1) {
                if (actor.getWorldX() < limitX) {
                    actor.setWorldX(limitX)
                    finish()
                }
            } else {
                if (actor.getWorldX() > limitX) {
                    actor.setWorldX(limitX)
                    finish()
                }
            }
        }
    }
}
