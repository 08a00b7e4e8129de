/*
 * Reads a region of the current OpenGL framebuffer into an Android Bitmap and rotates bitmaps
 * while recycling the source. glReadPixels fills a direct RGBA byte buffer whose rows run bottom
 * to top. The buffer is flipped in place and then copied into an ARGB_8888 bitmap of the same
 * size.
 */
package app.wallpaper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import geometry.DebugFlags
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.reporting.Crashlytics as ErrorReporter
import rs.core.log

object FramebufferCapture {

    @JvmStatic
    fun readPixelsToBitmap(x: Int, y: Int, width: Int, height: Int): Bitmap {
        // Four bytes per RGBA pixel, e.g. a 100x50 region needs 20,000 bytes.
        val size = width * height
        val pixelBuffer = ByteBuffer.allocateDirect(size * 4)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        flipVertically(pixelBuffer, width, height)
        val bitmapCreateBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmapCreateBitmap.copyPixelsFromBuffer(pixelBuffer)
        pixelBuffer.clear()
        return bitmapCreateBitmap
    }

    private fun flipVertically(buffer: ByteBuffer, width: Int, height: Int) {
        val rowSize = width * 4
        val temp = ByteArray(rowSize)
        var y = 0
        while (y < height / 2) {
            buffer.get(temp)
            System.arraycopy(
                buffer.array(),
                buffer.limit() - buffer.position(),
                buffer.array(),
                buffer.position() - rowSize,
                rowSize
            )
            System.arraycopy(temp, 0, buffer.array(), buffer.limit() - buffer.position(), rowSize)
            y++
        }
        buffer.rewind()
    }

    /**
     * Rotates [bitmap] by [angle] degrees and recycles the source bitmap.
     * Returns the source unchanged for 0, and null if the result turns out recycled.
     */
    @JvmStatic
    fun rotateBitmap2(bitmap: Bitmap, angle: Int): Bitmap? {
        // Zero returns the same instance without recycling it, so the caller still owns it.
        if (angle == 0) {
            return bitmap
        }
        val matrix = Matrix()
        matrix.setRotate(angle.toFloat())
        val createBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        log("rotateBitmap(), before recycle(), availableMb=" + DebugFlags.availableMemoryMb() + ", width=" + bitmap.width + ", height=" + bitmap.height)
        // createBitmap may return the source itself when no transform is needed; recycling it then
        // would destroy the result.
        if (createBitmap != bitmap) {
            bitmap.recycle()
        }
        log("rotateBitmap(), after recycle(), availableMb=" + DebugFlags.availableMemoryMb())
        // A recycled result is reported to the error reporter and turned into null rather than
        // returned.
        if (createBitmap.isRecycled) {
            ErrorReporter.recordException(IllegalStateException("rotateBitmap: result is recycled!"))
            return null
        }
        return createBitmap
    }
}
