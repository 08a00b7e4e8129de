package yf

import app.landscape.download.Landscape
import app.landscape.download.LandscapeReflection
import oa.SoundLayer
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container
import scene.Camera

/**
 * The water of the ocean, seen from the camera: a plain water-coloured surface of the given size
 * (sand along its bottom, ice over it when iced), with its effects switched on or off, its ripple
 * and animation maps once loaded, its reflection and its sound layers.
 */
class WaterLayer(val camera: Camera) : Container() {
    enum class RippleKind { RIPPLE }

    /** The names of the water's files. */
    class Settings {
        val normals = "normal_0"
    }

    val settings = Settings()
    private val surface = ColorRect()
    private val sand = ColorRect()
    private val ice = ColorRect()
    private var reflection: LandscapeReflection? = null
    private val soundLayers = ArrayList<SoundLayer>()
    var isFullEffects = false
        private set
    var isFishVisible = false
        private set
    var isWavesEnabled = false
        private set
    var isSplashEnabled = false
        private set
    var isFoamEnabled = false
        private set
    var isBubblesEnabled = false
        private set
    var ripplePath: String? = null
        private set
    var animDir: String? = null
        private set
    var isLoaded = false
        private set
    private var layerWidth = 0f
    private var layerHeight = 0f

    init {
        setName("water")
        surface.color = 0x2e6f95
        sand.color = 0xd8c38a
        ice.color = 0xe6f2f7
        addChild(surface)
        addChild(sand)
        ice.isVisible = false
        addChild(ice)
    }

    /** The landscape that the layer is drawn in: its camera's. */
    val landscape: Landscape
        get() = camera.landscape ?: throw IllegalStateException("the water layer is not in a landscape")

    val threadController: ThreadController
        get() = landscape.threadController

    override fun getLocalWidth(): Float = layerWidth

    override fun getLocalHeight(): Float = layerHeight

    fun setSize(width: Int, height: Int) {
        layerWidth = width.toFloat()
        layerHeight = height.toFloat()
        surface.setSize(layerWidth, layerHeight)
        sand.setSize(layerWidth, layerHeight * 0.1f)
        sand.y = layerHeight * 0.9f
        ice.setSize(layerWidth, layerHeight)
    }

    fun setReflection(value: LandscapeReflection) {
        reflection = value
    }

    fun setSandVisible(value: Boolean) {
        sand.isVisible = value
    }

    fun setIceVisible(value: Boolean) {
        ice.isVisible = value
    }

    fun isIceCovered(): Boolean = ice.isVisible

    fun setFullEffects(value: Boolean) {
        isFullEffects = value
    }

    fun setFishVisible(value: Boolean) {
        isFishVisible = value
    }

    fun setWavesEnabled(value: Boolean) {
        isWavesEnabled = value
    }

    fun setSplashEnabled(value: Boolean) {
        isSplashEnabled = value
    }

    fun setFoamEnabled(value: Boolean) {
        isFoamEnabled = value
    }

    fun setBubblesEnabled(value: Boolean) {
        isBubblesEnabled = value
    }

    /** Starts the ripple of the kind from the normal map at path. */
    fun startRipple(kind: RippleKind, path: String) {
        ripplePath = path
    }

    fun setAnimDir(path: String) {
        animDir = path
    }

    /** The load of the water's files has ended; its sound layers may play. */
    fun notifyLoaded() {
        isLoaded = true
    }

    /** Keeps the layer (on the landscape's thread); it plays while the landscape plays. */
    fun addSoundLayer(layer: SoundLayer) {
        threadController.post {
            soundLayers.add(layer)
            layer.setPaused(!landscape.isPlay)
        }
    }

    /** The landscape plays or stands still: its sound layers are resumed or paused with it. */
    fun setPlay(play: Boolean) {
        for (layer in soundLayers) layer.setPaused(!play)
    }

    override fun doDispose() {
        for (layer in soundLayers) layer.dispose()
        soundLayers.clear()
        super.doDispose()
    }

    /** Maps the wind level (0 to 1) to how rough the water is. */
    class LevelCurve {
        fun map(value: Float): Float {
            val v = value.coerceIn(0f, 1f)
            return v * v * (3f - 2f * v)
        }
    }

    companion object {
        val curve = LevelCurve()
    }
}
