/*
 * Sets up and starts a splash ParticleSystem at construction on the vessel sprite's renderer, with
 * base rate 100 and size 1. The speed factor scales that rate without accumulating: for example,
 * 0.5 gives 50. The getter returns the last factor set, which begins at 1.
 */
package ocean.scene

import render.ParticleSystem
import ships.Vessel

class VesselParticles(private val vessel: Vessel) : ParticleEffect(vessel) {
    private var speedFactor = 1f
    private var baseRate = 1f
    private var baseSize = 1f

    init {
        val renderer = vessel.sprite().renderer
        baseRate = 100f
        baseSize = 1f
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptySet())
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setCount(16)
        particles.setBaseRate(baseRate)
        particles.setBaseSize(baseSize)
        particles.setSizeJitter(1.2f)
        particles.setBlendMode(2)
        particles.start()
    }

    fun getSpeedFactor(): Float {
        return speedFactor
    }

    fun setSpeedFactor(factor: Float) {
        speedFactor = factor
        particles.setBaseRate(baseRate * factor)
    }
}
