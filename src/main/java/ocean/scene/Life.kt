package ocean.scene

import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import ships.Vessel
import yf.WaterLayer

/**
 * The life on the ocean: ships that cross the water one after another while the scene plays,
 * each trip taking tripMs, and the gap between trips gapMs. Its children are drawn over the water.
 */
class Life(val waterLayer: WaterLayer) : Container() {
    private var vessel: Vessel? = null
    private var gapMs = GAP_MS
    private var tripMs = 0L
    private val tickListener = EventListener<Long> { tick(it) }

    /** The container that the creatures of the ocean live in. */
    val container: Container
        get() = this

    init {
        setName("life")
    }

    /** Takes every creature off the water; the next ship comes after a gap. */
    fun reset() {
        vessel?.let {
            removeChild(it)
            it.dispose()
        }
        vessel = null
        gapMs = GAP_MS
    }

    /** Sets up the still scene of a shot: a ship in the middle of the water. */
    fun shoot() {
        launch(0.5f)
    }

    /** Starts a track: a ship sets out from the left at once. */
    fun startTrack(trackId: String) {
        launch(0f)
    }

    private fun launch(progress: Float) {
        val view = waterLayer.landscape.view ?: return
        reset()
        val vessel = Vessel(view)
        this.vessel = vessel
        tripMs = (progress * TRIP_MS).toLong()
        vessel.y = waterLayer.height * 0.3f
        addChild(vessel)
        place()
    }

    private fun place() {
        val vessel = vessel ?: return
        vessel.screenX = -vessel.width + (waterLayer.width + vessel.width) * tripMs / TRIP_MS
    }

    private fun tick(deltaMs: Long) {
        if (vessel == null) {
            gapMs -= deltaMs
            if (gapMs <= 0) launch(0f)
            return
        }
        tripMs += deltaMs
        if (tripMs >= TRIP_MS) {
            reset()
            return
        }
        place()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ticker.onTick.add(tickListener)
    }

    override fun doStageRemoved() {
        stage?.ticker?.onTick?.remove(tickListener)
        super.doStageRemoved()
    }

    companion object {
        private const val GAP_MS = 20000L
        private const val TRIP_MS = 60000L
    }
}
