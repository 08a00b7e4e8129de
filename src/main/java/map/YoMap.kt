/*
 * Draws a map inside an Android FrameLayout without any map service. YoMap holds the camera point
 * and zoom, and MapProjection turns them into Web Mercator pixels measured from the view's
 * top-left corner, so tiles and markers are placed by setting view translations. Call
 * createMapAndLoadAsync first so the view sits in a container; onMapReady then fires on a later
 * main-thread pass. Each tile layer is a child FrameLayout created at its first showTile, so later
 * layers draw over earlier ones. Markers are raised above the tiles every time they are placed.
 * moveCamera empties every layer but keeps the markers, so tiles must be shown again for the new
 * camera.
 */
package map

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import rs.core.event.EventSignal
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

class GeoPoint(val latitude: Double, val longitude: Double)

class ScreenPoint(val x: Int, val y: Int)

/** A marker's drawable resource, where it stands, and how opaque it is. */
class MarkerOptions(val icon: Int, val position: GeoPoint, val alpha: Float)

/** South-west and north-east corners of an area. */
class GeoBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    /**
     * Inclusive on all four sides; with west greater than east the longitude range is empty, so no
     * point is contained.
     */
    fun contains(p: GeoPoint) = p.latitude in south..north && p.longitude in west..east
}

class VisibleRegion(private val bounds: GeoBounds) {
    fun getBounds(): GeoBounds = bounds
}

class UiSettings {
    var zoomControlsEnabled = true
        private set

    fun setZoomControlsEnabled(enabled: Boolean) {
        zoomControlsEnabled = enabled
    }
}

/** Web Mercator pixels of the map's current camera: 256 pixels a tile, 2^zoom tiles a side. */
class MapProjection(private val map: YoMap) {
    /**
     * Pixel width and height of the whole world: zoom 6 gives 256 × 64 = 16384; 1 shl zoom is an
     * Int shift.
     */
    private fun worldSize() = 256.0 * (1 shl map.zoom)

    /**
     * -180 maps to 0 and 180 to worldSize; longitude 0 lands at 8192 at zoom 6.
     */
    fun worldX(lon: Double) = (lon + 180) / 360 * worldSize()

    fun worldY(lat: Double): Double {
        val r = Math.toRadians(lat)
        // y grows southward: the equator maps to half of worldSize, and latitudes toward the poles
        // stretch toward 0 and worldSize, with ±90 giving no finite value.
        return (1 - ln(tan(r) + 1 / kotlin.math.cos(r)) / PI) / 2 * worldSize()
    }

    private fun lon(worldX: Double) = worldX / worldSize() * 360 - 180

    /**
     * Inverse of worldY: worldY 0 gives about 85.05 degrees north and worldSize the same south.
     */
    private fun lat(worldY: Double) = Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2 * worldY / worldSize()))))

    /**
     * The camera longitude sits at the view's centre, so half the width is taken off to reach the
     * left edge.
     */
    fun originX() = worldX(map.camera.longitude) - map.width() / 2.0

    fun originY() = worldY(map.camera.latitude) - map.height() / 2.0

    /**
     * Screen pixels are offsets from the origin, so adding the origin gives world pixels, which
     * are then turned back into degrees.
     */
    fun fromScreenLocation(p: ScreenPoint) = GeoPoint(lat(originY() + p.y), lon(originX() + p.x))

    fun toScreenLocation(p: GeoPoint) = ScreenPoint((worldX(p.longitude) - originX()).toInt(), (worldY(p.latitude) - originY()).toInt())

    /** The geographic area of tile x, y at the current zoom. */
    fun tileBounds(x: Int, y: Int) = GeoBounds(lat((y + 1) * 256.0), lon(x * 256.0), lat(y * 256.0), lon((x + 1) * 256.0))
}

/** Makes the maps of the radar screen. */
class MapClient {
    fun createMap(activity: Activity) = YoMap(activity)
}

/**
 * The radar's map: a view in the screen's container that places 256-pixel tiles (base map and
 * radar layers) and markers around the camera point; no map service is used.
 */
class YoMap(private val activity: Activity) {
    /**
     * Root view put into the container; tile layer groups and markers are its children.
     */
    private val view = FrameLayout(activity)
    /**
     * Drawing order comes from when each group was added to view, not from this map's order.
     */
    private val layers = HashMap<String, FrameLayout>()
    private val onMapReady = EventSignal<Boolean>()
    /**
     * Options are kept with each image so markers can be placed again after the camera or tiles
     * change.
     */
    private val markers = ArrayList<Pair<MarkerOptions, ImageView>>()
    val uiSettings = UiSettings()
    var camera = GeoPoint(0.0, 0.0)
        private set
    var zoom = 6
        private set
    private val projection = MapProjection(this)

    /**
     * Before layout the view measures 0, so 256 is used and origins and visible tiles are worked
     * out for a 256-pixel view.
     */
    fun width() = if (view.width > 0) view.width else 256

    fun height() = if (view.height > 0) view.height else 256

    fun getOnMapReady() = onMapReady

    fun getMapProjection() = projection

    fun getApplyTransparencyToTiles() = true

    fun isMapServiceAvailable() = true

    fun showErrorDialog() {
        Toast.makeText(activity, "Map unavailable", Toast.LENGTH_SHORT).show()
    }

    /** A map style here is the colour behind the tiles. */
    fun loadStyle(colorRes: Int) {
        view.setBackgroundColor(ContextCompat.getColor(activity, colorRes))
    }

    fun createMapAndLoadAsync(containerId: Int) {
        // containerId must name a ViewGroup in the activity's current layout, or addView below
        // fails on null.
        val container = activity.findViewById<ViewGroup>(containerId)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Posting delays the ready signal until after this call returns, so listeners added right
        // after it still hear it.
        Handler(Looper.getMainLooper()).post { onMapReady.dispatch(true) }
    }

    fun moveCamera(point: GeoPoint, zoom: Int) {
        camera = point
        this.zoom = zoom
        // Old tiles hold translations from the old origin, so every layer is emptied; groups stay
        // and keep their stacking order.
        layers.values.forEach { it.removeAllViews() }
        placeMarkers()
    }

    fun addMarkerFromResource(options: MarkerOptions) {
        val image = ImageView(activity).apply {
            setImageResource(options.icon)
            alpha = options.alpha
        }
        markers.add(options to image)
        view.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        placeMarkers()
    }

    private fun placeMarkers() {
        for ((options, image) in markers) {
            val p = projection.toScreenLocation(options.position)
            // Anchors the bottom centre of the icon on the point: a 32×48 icon at screen point
            // (100, 200) gets translation (84, 152).
            image.translationX = p.x.toFloat() - image.drawable.intrinsicWidth / 2f
            image.translationY = p.y.toFloat() - image.drawable.intrinsicHeight
            // Layer groups added after a marker would otherwise cover it.
            image.bringToFront()
        }
    }

    fun getVisibleRegion(): VisibleRegion {
        // Screen y grows downward, so the bottom-left corner is south-west and the top-right
        // corner is north-east.
        val sw = projection.fromScreenLocation(ScreenPoint(0, height()))
        val ne = projection.fromScreenLocation(ScreenPoint(width(), 0))
        return VisibleRegion(GeoBounds(sw.latitude, sw.longitude, ne.latitude, ne.longitude))
    }

    /** Tiles x, y that cover the view at the current zoom. */
    fun visibleTiles(): List<Pair<Int, Int>> {
        val n = 1 shl zoom
        val x0 = floor(projection.originX() / 256).toInt()
        val y0 = floor(projection.originY() / 256).toInt()
        // The last covered pixel is origin + size - 1, so a view ending exactly on a tile edge
        // doesn't count the next tile.
        val x1 = floor((projection.originX() + width() - 1) / 256).toInt()
        val y1 = floor((projection.originY() + height() - 1) / 256).toInt()
        // Rows outside 0..n-1 are dropped because Mercator doesn't wrap north to south, while
        // columns wrap with floorMod: at zoom 1 (n = 2), column -1 becomes 1 and column 2 becomes
        // 0. A view wider than the world can list the same tile twice.
        return (y0.coerceAtLeast(0)..y1.coerceAtMost(n - 1)).flatMap { y -> (x0..x1).map { x -> Math.floorMod(x, n) to y } }
    }

    /** Puts [bitmap] at tile x, y of [layer]; layers are stacked in the order they are first used. */
    fun showTile(layer: String, x: Int, y: Int, bitmap: Bitmap, alpha: Float) {
        // A layer's first use creates its group on top of every earlier child of view.
        val group = layers.getOrPut(layer) {
            FrameLayout(activity).also { view.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        }
        // The tag finds an earlier image of the same tile in this layer, so showing it again
        // replaces the bitmap rather than adding a view.
        val tag = "$x/$y"
        val image = group.findViewWithTag<ImageView>(tag) ?: ImageView(activity).also {
            it.tag = tag
            group.addView(it, FrameLayout.LayoutParams(256, 256))
        }
        image.setImageBitmap(bitmap)
        image.alpha = alpha
        // Tile corner in world pixels minus the origin: tile (33, 21) with origin (8320, 5300)
        // lands at (128, 76).
        image.translationX = (x * 256 - projection.originX()).toFloat()
        image.translationY = (y * 256 - projection.originY()).toFloat()
        // Markers are raised again so the tile just shown doesn't cover them.
        placeMarkers()
    }

    /**
     * 0 for a layer that was never used.
     */
    fun tileCount(layer: String) = layers[layer]?.childCount ?: 0

    fun clearLayer(layer: String) {
        // Keeps the group, so the layer keeps its place in the stack.
        layers[layer]?.removeAllViews()
    }

    fun setLayerVisible(layer: String, visible: Boolean) {
        layers[layer]?.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
    }

    fun onStart() {
        view.visibility = android.view.View.VISIBLE
    }

    /**
     * INVISIBLE keeps the view's size, so width() and height() keep their values while stopped.
     */
    fun onStop() {
        view.visibility = android.view.View.INVISIBLE
    }

    fun dispose() {
        (view.parent as? ViewGroup)?.removeView(view)
        layers.clear()
        markers.clear()
        // Removes every listener of the ready signal.
        onMapReady.removeAll()
    }
}
