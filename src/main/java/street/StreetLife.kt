package street

import app.landscape.download.LandscapeComponent
import audio.SoundPool2
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SpriteTree
import streetsymbol.SymbolBase

/**
 * The life of a street: the streets of the landscape, the symbols (vehicles, carriages) that move
 * along them, and the clock that moves them. While attached and playing it follows the frame
 * clock of the landscape's renderer and ticks every symbol on it.
 */
open class StreetLife(name: String) : LandscapeComponent(name) {
    val streets = ArrayList<Street>()

    /** The symbols now on the street, in the order they were added. */
    val symbols = ArrayList<SymbolBase>()

    /** The library that the symbols are built from (the landscape's sprite tree; placeholders while none is loaded). */
    var spriteTree: SpriteTree? = PlaceholderSymbols.spriteTree

    /** The sprite that the street's creatures live in; the part's container where none is set. */
    var rootSprite: Container? = null
        get() = field ?: container

    /** The depth at which a sound plays at full volume; NaN where sounds are not attenuated. */
    var speedFactor = Float.NaN

    /** The colour transform of the light on the street (day, dusk, night), applied to symbols. */
    var lightTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** The pool that the street's sounds play in; set by the landscape that has sound. */
    var soundPool: SoundPool2? = null

    private val tickListener = EventListener<Long> { tick(it) }

    fun addSymbol(symbol: SymbolBase) {
        symbols.add(symbol)
        rootSprite!!.addChild(symbol)
    }

    fun removeSymbol(symbol: SymbolBase) {
        if (!symbols.remove(symbol)) return
        symbol.parent?.removeChild(symbol)
        symbol.dispose()
    }

    /** Moves every symbol on by deltaMs. */
    open fun tick(deltaMs: Long) {
        for (symbol in ArrayList(symbols)) symbol.tick(deltaMs)
    }

    /** Plays a street sound; pan runs from -1 (left) to 1 (right). */
    open fun playSound(name: String, volume: Float, pan: Float) {
        val pool = soundPool ?: return
        pool.play("core/$name", volume.coerceIn(0f, 1f), pan.coerceIn(-1f, 1f), 0)
    }

    override fun doAttach() {
        landscape?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doDetach() {
        landscape?.renderer?.ticker?.onTick?.remove(tickListener)
    }

    override fun doDispose() {
        for (symbol in ArrayList(symbols)) removeSymbol(symbol)
    }
}
