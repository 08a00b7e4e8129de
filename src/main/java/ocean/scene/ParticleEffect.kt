/*
 * Renders a subclass's ParticleSystem at its actor's depth. Subclasses must assign `particles`
 * before the first render or stage removal. Time comes in from outside through `setTime`, and each
 * render steps the system by the change since the previous render. GL stencil and scissor tests
 * are switched off for the particle pass and switched back on only if they were on before.
 */
package ocean.scene

import android.opengl.GLES20
import geometry.Platform
import render.ParticleSystem
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ParticleEffect(private val actor: LandscapeActor) : DisplayObject() {
    lateinit var particles: ParticleSystem
    private var startTime = Platform.time()
    private var time = 0f
    private var lastTime = 0f

    override fun doInit() {}

    override fun doRender(transform: FloatArray) {
        // `lastTime` advances even while paused. For example, time 5.0 after 4.5 gives a delta of
        // 0.5, or 0 if not playing, so resuming does not jump.
        val elapsed = time - lastTime
        lastTime = time
        val delta = if (!particles.isPlaying()) 0f else elapsed
        val stencilEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val scissorEnabled = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(time, delta)
        particles.setMatrix(transform)
        particles.setColorTransform(actor.content.requestColorTransform())
        // Draws through the actor's context at the actor's `worldZ`, so particles sort with the
        // scene by depth.
        actor.context.renderAtDepth(particles.renderer(), actor.worldZ)
        if (stencilEnabled) {
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        }
        if (scissorEnabled) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        }
        particles.finish()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun isAlive(): Boolean {
        return particles.isActive()
    }

    fun setTime(value: Float) {
        time = value
    }

    fun start() {
        particles.start()
    }
}
