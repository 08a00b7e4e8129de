/*
 * Keeps particles added to the landscape view on screen and fades out the excess. Each new
 * particle joins a recent list, and once that list exceeds 50 the oldest moves to a fading list,
 * whose alpha a tick listener lowers until it is removed. Each particle's parent container gets a
 * depth-based color tint, recomputed when the context's tint or containers change. The tick
 * listener is registered only while particles are fading, and release undoes the context and
 * ticker subscriptions.
 */
package app.landscape.download

import color.ColorUtil
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class ParticleEffectManager(private val landscapeView: LandscapeView) {
    private var ticking = false
    private val tint = ColorUtil.createColorTransform()
    val fadeRate = 0.0010f
    /**
     * A particle starts fading only once the recent list holds more than this many, for example
     * when the 51st one is added.
     */
    private val maxPendingParticles = 50
    private val recentParticles = ArrayList<DisplayObject>()
    private val fadingParticles = ArrayList<DisplayObject>()
    private val particleContainers = ArrayList<Container>()
    private val contextListener = EventListener<DeltaEvent> { event ->
        val delta = event.delta as LandscapeContextDelta
        if (delta.tintChanged || delta.containersChanged) {
            applyTintToContainers()
        }
    }
    private val fadeTicker = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = landscapeView.getContext().engine.ticker.delta
            var i = 0
            var n = fadingParticles.size
            while (i < n) {
                val dob = fadingParticles[i]
                // Alpha drops by fadeRate times the tick delta. With a delta of 16, each tick
                // takes off 0.016, so a fully opaque particle takes about 63 ticks to reach zero.
                var alpha = dob.alpha - fadeRate * dt
                if (alpha <= 0) {
                    fadingParticles.removeAt(i)
                    val parent = dob.parent
                    if (parent != null) {
                        parent.removeChild(dob)
                        // A parent named particleContainer that is left empty is removed from its
                        // own parent and from the tinted list.
                        if (parent.children.size == 0 && parent.name === "particleContainer") {
                            val index = particleContainers.indexOf(parent)
                            if (index == -1) {
                                severe("container not found")
                            }
                            checkNotNull(parent.parent).removeChild(parent)
                            particleContainers.removeAt(index)
                        }
                    }
                    // Stepping back and shrinking the bound keeps the loop on the element that
                    // slid into slot i after removeAt.
                    i--
                    n--
                    alpha = 0f
                }
                dob.alpha = alpha
                i++
            }
            // Once nothing is fading, the listener unregisters itself, and the next overflow in
            // addParticle registers it again.
            if (fadingParticles.size == 0) {
                (landscapeView.getContext().engine.ticker.onTick).remove(this)
                ticking = false
            }
        }
    }

    init {
        landscapeView.getContext().onChange.add(contextListener)
    }

    private fun applyDepthTint(c: DisplayObject) {
        val z = c.pseudoZ
        // The tint depth is the container's pseudo-Z divided by the camera's far Z. For example, z
        // = 250 with farZ = 1000 gives 0.25.
        val depth = z / landscapeView.getCamera().farZ
        landscapeView.getContext().computeColorTransform(tint, depth)
        c.colorTransform = tint
    }

    private fun applyTintToContainers() {
        val n = particleContainers.size
        for (i in 0 until n) {
            val c = particleContainers[i]
            applyDepthTint(c)
        }
    }

    fun addParticle(dob: DisplayObject) {
        recentParticles.add(dob)
        val parent = checkNotNull(dob.parent)
        if (particleContainers.indexOf(parent) == -1) {
            particleContainers.add(parent)
            applyDepthTint(parent)
        }
        // Only one particle moves per call, since each add can push the size over the limit by at
        // most one.
        if (recentParticles.size > maxPendingParticles) {
            fadingParticles.add(recentParticles.removeAt(0))
            if (!ticking) {
                (landscapeView.getContext().engine.ticker.onTick).add(fadeTicker)
                ticking = true
            }
        }
    }

    /**
     * Recent particles are detached and logged. Fading ones are detached silently, and both lists
     * are then emptied.
     */
    fun clearParticles() {
        val n = recentParticles.size
        for (i in 0 until n) {
            val dob = recentParticles[i]
            val parent = dob.parent
            if (parent != null) {
                parent.removeChild(dob)
                severe("particle, removed, p=" + dob.name)
            } else {
                severe("particle, no parent, p=" + dob.name)
            }
        }
        recentParticles.clear()
        val fn = fadingParticles.size
        for (i in 0 until fn) {
            val dob = fadingParticles[i]
            val parent = dob.parent
            if (parent != null) {
                parent.removeChild(dob)
            }
        }
        fadingParticles.clear()
    }

    /**
     * Unsubscribes from context changes and, if registered, from the ticker before clearing every
     * particle.
     */
    fun release() {
        landscapeView.getContext().onChange.remove(contextListener)
        if (ticking) {
            (landscapeView.getContext().engine.ticker.onTick).remove(fadeTicker)
            ticking = false
        }
        clearParticles()
    }
}
