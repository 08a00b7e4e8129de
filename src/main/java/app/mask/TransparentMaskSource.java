/*
 * Supplies a fully transparent mask as PNG bytes of the given size. Each openStream call renders
 * the bitmap, compresses it in memory and returns the bytes as a stream. Any failure returns null
 * rather than throwing.
 */
package app.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.reporting.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TransparentMaskSource extends MaskSource {

    private final int width;
    private final int height;

    public TransparentMaskSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public InputStream openStream() {
        try {
            Bitmap localBitmap;

            BitmapFactory.Options localOptions = new BitmapFactory.Options();
            localOptions.inMutable = true;

            // ARGB_8888 keeps an alpha channel, which the transparent mask needs.
            localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (localBitmap == null) {
                throw new Error("Failed to allocate buffer");
            }

            // Color 0 has zero alpha, so every pixel becomes fully transparent.
            localBitmap.eraseColor(0); // Clear bitmap. Opaque is 0xff000000
            localBitmap.setHasAlpha(true);

            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            // PNG keeps alpha; the quality value 100 has no effect on this lossless format.
            boolean compressed = localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream);
            localByteArrayOutputStream.flush();

            if (!compressed) {
                Crashlytics.forwarder.report(new IllegalStateException("Failed to compress mask bitmap"));
                localBitmap.recycle();
                // This IOException is caught below, so the caller sees null, not the exception.
                throw new IOException("Failed to compress mask bitmap");
            }

            localBitmap.recycle();
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            localByteArrayOutputStream.close();
            return new ByteArrayInputStream(arrayOfByte);
        } catch (Exception e) {
            //ignored
            return null;
        }
    }
}
