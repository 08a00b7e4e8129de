package badges

import rs.core.event.EventListener
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Sprite
import timer.RsTimer

/**
 * The glow over the egg badge's icon that asks for a tap: a brightened copy of the egg, which
 * pulses while active (or stays lit where the renderer's animations are off).
 */
class EggHighlight(private val renderer: Renderer) {
    private val sprite = Sprite(oc.AppHost.instance.getUiAtlas().getTexture("egg"))
    private val timer = RsTimer(50)
    private var phase = 0f

    init {
        sprite.setColorTransform(floatArrayOf(1f, 1f, 1f, 1f, 0.5f, 0.5f, 0.2f, 0f))
        timer.onTick.add(EventListener<RsTimer> {
            phase += 0.3f
            sprite.setAlpha(0.5f + 0.5f * Math.sin(phase.toDouble()).toFloat())
        })
    }

    fun getSprite(): Sprite = sprite

    fun setActive(value: Boolean) {
        sprite.setVisible(value)
        if (value && !renderer.isAnimationDisabled()) timer.start() else timer.stop()
        sprite.setAlpha(1f)
    }
}
