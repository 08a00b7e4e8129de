package fenneren

import image.Photo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Softens the sky edge of a photo landscape's view: reads the view's sky mask (mask.png), samples
 * it down by the manifest's blur scale and blurs it by its blur radius (0..1 of 24 pixels). The
 * result is kept until [clear]; [maskWidth] and [sampleSize] tell the photo's render target how
 * the soft mask lies over the photo.
 */
class PhotoMasker(private val viewInfo: LandscapeViewInfo) {
    private var mask: Photo? = null
    private var sampleSize = 1

    fun start() {
        val manifest = viewInfo.manifest
        val dir = checkNotNull(viewInfo.landscapeInfo.localPath) { "landscape has no local folder, id=${viewInfo.landscapeInfo.id}" }
        val source = Photo.read(File(dir, "mask.png"), 1)
        val scale = manifest.maskBlurScale
        sampleSize = if (scale > 0f) max(1, (1f / scale).roundToInt()) else 1
        mask = blur(sampleDown(source, sampleSize), (manifest.maskBlurRadius * 24).roundToInt())
    }

    fun maskWidth(): Int = mask?.width ?: 0

    fun sampleSize(): Int = sampleSize

    fun clear() {
        mask = null
    }

    private fun sampleDown(photo: Photo, n: Int): Photo {
        val w = max(1, photo.width / n)
        val h = max(1, photo.height / n)
        val src = checkNotNull(photo.pixels)
        val out = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            out[y * w + x] = src[min(photo.height - 1, y * n) * photo.width + min(photo.width - 1, x * n)]
        }
        return Photo(w, h, 1, out)
    }

    /** A box blur, across then down, that clamps at the edges. */
    private fun blur(photo: Photo, radius: Int): Photo {
        if (radius <= 0) return photo
        val w = photo.width
        val h = photo.height
        var src = checkNotNull(photo.pixels)
        for (pass in 0..1) {
            val out = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                var sum = 0
                for (k in -radius..radius) {
                    val i = if (pass == 0) y * w + (x + k).coerceIn(0, w - 1) else (y + k).coerceIn(0, h - 1) * w + x
                    sum += src[i].toInt() and 0xff
                }
                out[y * w + x] = (sum / (2 * radius + 1)).toByte()
            }
            src = out
        }
        return Photo(w, h, 1, src)
    }
}
