package xk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.mask.MaskSource
import geometry.Platform
import rs.core.RsError
import rs.core.task.ScopedTask
import java.io.ByteArrayOutputStream

/**
 * Decodes a photo and scales it down so that its longer side is at most [maxSize] pixels, then
 * encodes it as JPEG. A photo already small enough is re-encoded at its size. bytes() is null when
 * the photo can't be decoded.
 */
class PhotoDownscaler(private val source: MaskSource, private val maxSize: Int) : ScopedTask(Platform.getDispatcher()) {
    private var bytes: ByteArray? = null

    fun bytes(): ByteArray? = bytes

    override fun doRun() {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        source.openStream()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            errorFinish(RsError("decode", "Photo can't be read"))
            return
        }
        // Decoding at a power of two keeps memory low; the exact size is reached by scaling.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = source.openStream()?.use { BitmapFactory.decodeStream(it, null, options) }
        if (decoded == null) {
            errorFinish(RsError("decode", "Photo can't be read"))
            return
        }
        val longer = maxOf(decoded.width, decoded.height)
        val bitmap = if (longer > maxSize) {
            val scale = maxSize.toFloat() / longer
            Bitmap.createScaledBitmap(decoded, Math.round(decoded.width * scale), Math.round(decoded.height * scale), true)
        } else {
            decoded
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        bytes = out.toByteArray()
    }

    companion object {
        private const val JPEG_QUALITY = 90
    }
}
