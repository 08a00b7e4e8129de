package ocean.scene

import app.landscape.download.LandscapeView
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A sea animal (a dolphin, a whale) swimming across the water at its motion's speed (units a
 * second). Its art is a plain dark shape.
 */
class Animal(landscapeView: LandscapeView, speed: Float) : LandscapeActor(landscapeView, ColorRect()) {
    private val motion = Motion(speed)

    init {
        val shape = content as ColorRect
        shape.color = 0x3a4a5c
        shape.setSize(40f, 12f)
    }

    fun sprite(): Animal = this

    fun motion(): Motion = motion

    val renderer: Renderer
        get() = landscape.renderer

    class Motion(private val speed: Float) {
        fun speed(): Float = speed
    }
}
