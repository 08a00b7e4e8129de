/*
 * Each tile request draws a new 256-pixel square bitmap filled with the land colour, encodes it as
 * PNG and returns the bytes. The land colour is read once, when create runs, and is shared by
 * every tile of that provider.
 */
package provider

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.tiles.TileProvider
import java.io.ByteArrayOutputStream

/**
 * The base map under the radar: plain land tiles in the map's colour; the debug provider draws
 * each tile's frame and its x/y/zoom.
 */
object TileOverlayFactory {
    fun create(context: Context, debug: Boolean): TileProvider {
        val land = ContextCompat.getColor(context, yo.app.R.color.radar_map_land)
        return object : TileProvider {
            override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
                val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(land)
                if (debug) {
                    val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; textSize = 24f }
                    // The frame runs only to 255, so its right and bottom edges stay inside the
                    // 256-pixel bitmap.
                    canvas.drawRect(0f, 0f, 255f, 255f, paint)
                    paint.style = Paint.Style.FILL
                    canvas.drawText("$x/$y/$zoom", 16f, 128f, paint)
                }
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                // The bitmap is recycled as soon as its PNG bytes are in the stream, because each
                // call makes a new one.
                bitmap.recycle()
                return out.toByteArray()
            }

            override fun dispose() {}
        }
    }
}
