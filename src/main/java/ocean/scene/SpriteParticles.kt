/*
 * Sets up a splash ParticleSystem on the given renderer at construction, with base rate and size
 * both 1. Each factor therefore becomes the rate or size directly: for example, `setSizeFactor(4)`
 * gives size 4. Unlike the vessel effect, it is not started here, so `start()` must be called.
 */
package ocean.scene

import render.ParticleSystem
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SpriteParticles(renderer: Renderer, sprite: LandscapeActor) : ParticleEffect(sprite) {
    private var speedFactor = 1f
    private var sizeFactor = 1f
    private var baseRate = 1f
    private var baseSize = 1f

    init {
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptySet())
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setCount(16)
        particles.setBaseRate(baseRate)
        particles.setBaseSize(baseSize)
        particles.setSizeJitter(1.25f)
        particles.setSpeedJitter(0.3f)
        particles.setBlendMode(2)
    }

    fun setSizeFactor(factor: Float) {
        sizeFactor = factor
        particles.setBaseSize(baseSize * factor)
    }

    fun setSpeedFactor(factor: Float) {
        speedFactor = factor
        particles.setBaseRate(baseRate * factor)
    }
}
