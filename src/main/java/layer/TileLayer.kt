package layer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import rallelix.radar.RadarAuthenticator

/** Radar tiles of the server, through the authenticator that signs their requests. */
class TileLayer(private val auth: RadarAuthenticator, val applyTransparency: Boolean) {
    /** The tile's image, or null when it could not be had. */
    fun getTile(x: Int, y: Int, z: Int, imageId: Int, time: String): Bitmap? {
        val bytes = auth.fetchTile(x, y, z, imageId, time) ?: return null
        if (bytes.isEmpty()) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Radar over the base map lets the map show through when the map asks for it. */
    val alpha: Float get() = if (applyTransparency) 0.7f else 1f
}
