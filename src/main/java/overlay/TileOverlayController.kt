/*
 * Drives a radar overlay on the map. reloadTiles asks the radar model for its capabilities, takes
 * the first image's frames and picks the live one. loadTiles then fetches a base tile and a radar
 * tile for every visible tile on a four-thread pool and posts each result to the main thread. A
 * generation counter, bumped by each load, makes results of an older load drop out. Playback
 * chains frames by scheduling the next step only once every tile of the current load has finished,
 * and events report frame changes and load progress.
 */
package overlay

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.logging.Logger
import app.tiles.TileProvider
import layer.TileLayer
import map.GeoBounds
import map.GeoPoint
import map.YoMap
import rs.core.event.EventSignal
import rs.core.event.ObservableValue
import status.LoadState
import tile.TileStatus
import yo.lib.mp.model.YoModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/** One radar frame: its time (UTC millis), the server's name for it, and whether it is the live one. */
class RadarTime(val time: Long, val stamp: String, val isLive: Boolean)

/** One tile of the shown frame and where its load stands. */
class TileState(val x: Int, val y: Int, val z: Int, private val bounds: GeoBounds) {
    /**
     * Marked volatile so a read on another thread sees the newest value written on the main
     * thread.
     */
    @Volatile
    var status = TileStatus.STATE_LOADING

    fun bounds() = bounds
}

class TestOptions {
    var enabled = true
}

/**
 * Shows the radar over the map: reads the server's frames (capabilities), loads the tiles of the
 * selected frame for the visible area through the tile layer, and steps through the frames when
 * played. The base map comes from the tile provider (the alt provider draws debug tiles).
 */
class TileOverlayController(
    private val map: YoMap,
    private val locationCategory: LocationCategory,
    apiVersion: Int,
    private val layer: TileLayer
) {
    val times = ArrayList<RadarTime>()
    /**
     * Any api version other than 0 selects the radar server.
     */
    val tileSource = if (apiVersion == 0) TileSource.NWS_RADAR else TileSource.RADAR_SERVER
    val timeIndexEvent = EventSignal<Any?>()
    val overlayResetEvent = EventSignal<Any?>()
    val timeBarProgressEvent = EventSignal<Any?>()
    val loadingStartedEvent = EventSignal<Any?>()
    val loadingFinishedEvent = EventSignal<Any?>()
    val loadStateEvent = ObservableValue(LoadState.LOADING)
    val testOptions = TestOptions()
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(4)
    private var tileProvider: TileProvider? = null
    private var altTileProvider: TileProvider? = null
    private var debugTiles = false
    private var zoomChangedListener: ((Int) -> Unit)? = null
    private var imageId = 0
    /**
     * Stays -1 until capabilities are read; loadTiles does nothing while the index has no frame.
     */
    private var timeIndex = -1
    /**
     * Each loadTiles increments this, and callbacks compare it against the value they started
     * with, so results from earlier loads are ignored.
     */
    private var generation = 0
    private var tiles = ArrayList<TileState>()
    private var playing = false
    private var seeking = false
    /**
     * Set only by release; after that, posted callbacks leave the map alone.
     */
    private var released = false

    fun setTileProvider(provider: TileProvider) {
        tileProvider = provider
    }

    fun setAltTileProvider(provider: TileProvider) {
        altTileProvider = provider
    }

    fun setZoomChangedListener(listener: (Int) -> Unit) {
        zoomChangedListener = listener
    }

    /** Reads the frames again and loads the tiles of the live one. */
    fun reloadTiles() {
        loadingStartedEvent.dispatch("capabilities")
        loadStateEvent.value = LoadState.LOADING
        val task = YoModel.radar.load()
        // Runs after the model's own finish callback, which stores the capabilities.
        task.runWhenFinished {
            // The model task may finish after release, so the map must not be touched then.
            if (released) return@runWhenFinished
            // Only the first image of the capabilities is used; with no image the state becomes
            // ERROR and no tiles load.
            val image = YoModel.radar.capabilities?.images?.firstOrNull()
            if (image == null) {
                loadingFinishedEvent.dispatch(null)
                loadStateEvent.value = LoadState.ERROR
                return@runWhenFinished
            }
            imageId = image.id
            times.clear()
            image.times.available.forEachIndexed { i, stamp ->
                times.add(RadarTime(parseTime(stamp), stamp, i == image.times.current))
            }
            // If no frame is flagged live, the first frame is used. With an empty list,
            // indexOfFirst gives -1, which is coerced to 0, and loadTiles then finds no time and
            // returns.
            timeIndex = times.indexOfFirst { it.isLive }.coerceAtLeast(0)
            Logger.logDebug("YoRadar::TileOverlayController", "frames=${times.size}, category=$locationCategory")
            timeIndexEvent.dispatch(timeIndex)
            loadTiles()
        }
    }

    private fun loadTiles() {
        val time = times.getOrNull(timeIndex) ?: return
        // A new generation here means tiles still in flight from the previous frame or zoom are
        // dropped when they arrive.
        val run = ++generation
        val z = map.zoom
        val projection = map.getMapProjection()
        // Replacing the list means statuses from the previous load no longer count toward
        // onTileDone.
        tiles = ArrayList(map.visibleTiles().map { (x, y) -> TileState(x, y, z, projection.tileBounds(x, y)) })
        map.clearLayer(RADAR)
        loadingStartedEvent.dispatch(time.stamp)
        loadStateEvent.value = LoadState.LOADING
        // toggleDebugTiles switches between the two providers. A missing provider gives no base
        // bitmap, so the base layer is left as it was for these tiles.
        val base = (if (debugTiles) altTileProvider else tileProvider)
        for (tile in tiles) {
            executor.execute {
                // Runs on the pool, so the bytes are decoded into a bitmap off the main thread;
                // null bytes give no bitmap.
                val ground = base?.getTile(tile.x, tile.y, z)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                val radar = layer.getTile(tile.x, tile.y, z, imageId, time.stamp)
                handler.post {
                    // Stale or released results are discarded before they reach the map or
                    // onTileDone.
                    if (run != generation || released) return@post
                    if (ground != null) map.showTile(BASE, tile.x, tile.y, ground, 1f)
                    // A null radar tile marks the tile as failed; retryTile can load it again.
                    tile.status = if (radar != null) TileStatus.STATE_LOADED else TileStatus.STATE_ERROR
                    if (radar != null) map.showTile(RADAR, tile.x, tile.y, radar, layer.alpha)
                    onTileDone(run)
                }
            }
        }
    }

    private fun onTileDone(run: Int) {
        // The frame is done only when no tile of the current list is still loading. With 12
        // visible tiles, the first 11 callbacks return here and the 12th dispatches the finish.
        if (tiles.any { it.status == TileStatus.STATE_LOADING }) return
        loadingFinishedEvent.dispatch(null)
        // At least one loaded radar tile makes the frame LOADED; if every tile failed, it is
        // ERROR.
        loadStateEvent.value = if (hasTiles()) LoadState.LOADED else LoadState.ERROR
        // Only a load of the current generation schedules the next frame, 500 ms after its last
        // tile finished.
        if (playing && run == generation) handler.postDelayed({ step(run) }, FRAME_MS)
    }

    private fun step(run: Int) {
        // A step that lands while seeking ends the chain, and endSeek does not start it again.
        if (!playing || seeking || run != generation || times.isEmpty()) return
        // Wraps to the first frame after the last: with 6 frames, index 5 steps to 0.
        timeIndex = (timeIndex + 1) % times.size
        timeIndexEvent.dispatch(timeIndex)
        timeBarProgressEvent.dispatch(timeIndex)
        loadTiles()
    }

    fun hasTiles() = tiles.any { it.status == TileStatus.STATE_LOADED }

    /** The tile of the shown frame under [point], when the point is in [bounds]. */
    fun findTileAt(point: GeoPoint, bounds: GeoBounds): TileState? {
        // A point outside the given bounds returns null without scanning the tiles.
        if (!bounds.contains(point)) return null
        return tiles.firstOrNull { it.bounds().contains(point) }
    }

    fun retryTile(tile: TileState) {
        val time = times.getOrNull(timeIndex) ?: return
        // A retry keeps the current generation, so a frame change or zoom before it returns drops
        // its result. Only the radar tile is fetched again, not the base tile.
        val run = generation
        // Marked loading at once so that onTileDone waits for this tile.
        tile.status = TileStatus.STATE_LOADING
        executor.execute {
            val radar = layer.getTile(tile.x, tile.y, tile.z, imageId, time.stamp)
            handler.post {
                if (run != generation || released) return@post
                tile.status = if (radar != null) TileStatus.STATE_LOADED else TileStatus.STATE_ERROR
                if (radar != null) map.showTile(RADAR, tile.x, tile.y, radar, layer.alpha)
                onTileDone(run)
            }
        }
    }

    fun selectTime(time: RadarTime) {
        // A time not in the list gives -1, and loadTiles then returns without loading. Play stops
        // in either case.
        timeIndex = times.indexOf(time)
        stopPlay()
        loadTiles()
    }

    fun resetTiles() {
        stopPlay()
        // Both layers are cleared here, while loadTiles by itself clears only the radar layer.
        map.clearLayer(BASE)
        map.clearLayer(RADAR)
        overlayResetEvent.dispatch(null)
        loadTiles()
    }

    fun toggleDebugTiles() {
        debugTiles = !debugTiles
        loadTiles()
    }

    fun zoomIn() = zoomTo(map.zoom + 1)

    fun zoomOut() = zoomTo(map.zoom - 1)

    private fun zoomTo(zoom: Int) {
        val extent = YoModel.radar.capabilities?.images?.firstOrNull()?.extent
        // Clamped to the first image's zoom range, falling back to 1 and 10 when capabilities are
        // missing or the max zoom is 0 or below. With min 3 and max 8, zooming in at 8 stays at 8
        // and nothing reloads.
        val z = zoom.coerceIn(extent?.minZoom ?: 1, extent?.maxZoom?.takeIf { it > 0 } ?: 10)
        if (z == map.zoom) return
        map.moveCamera(map.camera, z)
        zoomChangedListener?.invoke(z)
        loadTiles()
    }

    fun startPlay() {
        // Play needs at least two frames. The first step runs at once with the current generation,
        // so it passes the check in step and advances one frame.
        if (times.size <= 1) return
        playing = true
        step(generation)
    }

    fun stopPlay() {
        playing = false
    }

    fun pause() = stopPlay()

    fun beginSeek() {
        seeking = true
    }

    fun endSeek() {
        seeking = false
    }

    fun dumpState() {
        Logger.logDebug("YoRadar::TileOverlayController", "time=${times.getOrNull(timeIndex)?.stamp}, zoom=${map.zoom}, " +
            tiles.joinToString { "${it.x}/${it.y}:${it.status}" } + ", test=${testOptions.enabled}")
    }

    /**
     * shutdownNow interrupts running and queued pool work, and callbacks already posted see
     * released and return.
     */
    fun release() {
        released = true
        playing = false
        executor.shutdownNow()
        tileProvider?.dispose()
        altTileProvider?.dispose()
    }

    companion object {
        private const val BASE = "base"
        private const val RADAR = "radar"
        private const val FRAME_MS = 500L

        /**
         * Stamps longer than 16 characters are parsed with seconds and shorter ones to the minute,
         * both as UTC. A 16-character stamp uses the minute pattern, a 19-character one uses the
         * seconds pattern, and an unparsable stamp gives 0.
         */
        private fun parseTime(stamp: String): Long = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm" + (if (stamp.length > 16) ":ss" else ""), Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(stamp)!!.time
        }.getOrDefault(0L)
    }
}
