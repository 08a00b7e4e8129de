/*
 * Encodes blank JPEGs of a chosen size, runs PhotoDownscaler over them to the end with a limit of
 * 1920, and reads back the output's size without decoding its pixels.
 */
package xk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.mask.MaskByteSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.file.runToEnd
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PhotoDownscalerTest {
    private fun jpeg(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }

    private fun sizeOf(bytes: ByteArray): Pair<Int, Int> {
        // inJustDecodeBounds fills outWidth and outHeight without building a bitmap.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return Pair(options.outWidth, options.outHeight)
    }

    @Test
    fun aLargePhotoIsScaledToTheLimitKeepingItsShapeAndASmallOneKeepsItsSize() {
        val large = PhotoDownscaler(MaskByteSource(jpeg(3000, 4000)), 1920)
        large.runToEnd()
        // The longer side, 4000, is brought to 1920, a factor of 0.48, so 3000 becomes 1440.
        assertEquals(Pair(1440, 1920), sizeOf(large.bytes()!!))

        val small = PhotoDownscaler(MaskByteSource(jpeg(800, 600)), 1920)
        small.runToEnd()
        // Both sides are already within 1920, so the size is kept.
        assertEquals(Pair(800, 600), sizeOf(small.bytes()!!))
    }
}
