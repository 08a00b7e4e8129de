/*
 * Adds a splash particle effect to an animal, sized from how fast the animal moves. The
 * ParticleSystem is not built in the constructor. It is built in a callback that runs once the
 * animal sprite's renderer reports ready. Both setters write straight into the `particles`
 * property, so they may only be called after that callback has run.
 */
package ocean.scene

import render.ParticleSystem
import rs.lib.mp.pixi.Renderer

class AnimalParticles(animal: Animal) : ParticleEffect(animal) {
    private var speedFactor = 1f
    private var sizeFactor = 1f
    private var baseRate = 1f
    private var baseSize = 1f

    init {
        val renderer = animal.sprite().renderer
        baseRate = 250f
        // Size is inversely proportional to the animal's speed. For example, speed 2 gives a base
        // size of 5, and speed 0.5 gives 20.
        baseSize = 10 / animal.motion().speed()
        // `baseRate` and `baseSize` are assigned before the callback is registered, so
        // `configureParticles` reads the final values even if `onReady` fires at once.
        renderer.onReady { configureParticles(this, renderer) }
    }

    /**
     * The factor multiplies the base size computed at construction and does not stack with earlier
     * calls. For example, base 5 with factor 3 sets size 15.
     */
    fun setSizeFactor(factor: Float) {
        sizeFactor = factor
        particles.setBaseSize(baseSize * factor)
    }

    fun setSpeedFactor(factor: Float) {
        speedFactor = factor
        particles.setBaseRate(baseRate * factor)
    }

    companion object {
        /**
         * Builds the effect's ParticleSystem on the ready renderer. It loads the update and render
         * shaders and the splash texture, then applies the base rate and size together with fixed
         * count, jitter and blend settings.
         */
        private fun configureParticles(effect: AnimalParticles, renderer: Renderer) {
            effect.particles = ParticleSystem(renderer)
            effect.particles.loadShader(
                ParticleSystem.ShaderType.UPDATE,
                "shaders/particles/update.glsl",
                emptySet()
            )
            effect.particles.loadShader(
                ParticleSystem.ShaderType.RENDER,
                "shaders/particles/render.glsl",
                emptySet()
            )
            effect.particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
            effect.particles.setCount(16)
            effect.particles.setBaseRate(effect.baseRate)
            effect.particles.setBaseSize(effect.baseSize)
            effect.particles.setSizeJitter(1.25f)
            effect.particles.setSpeedJitter(0.3f)
            effect.particles.setBlendMode(2)
        }
    }
}
