package image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The pixels of a picture: width by height, channels bytes a pixel (4: RGBA, 1: grey), row after
 * row from the top.
 */
public final class Photo {
    private final int width;
    private final int height;
    private final int channels;
    private byte[] pixels;

    public Photo(int width, int height, int channels, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    /** Null once the pixels have been let go. */
    public byte[] getPixels() {
        return pixels;
    }

    public void releasePixels() {
        pixels = null;
    }

    /** Reads a picture file (jpg, png) with the given number of channels (1 takes the grey). */
    public static Photo read(File file, int channels) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("not a picture: " + file);
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] out = new byte[w * h * channels];
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                if (channels == 1) {
                    out[i++] = (byte) ((r * 30 + g * 59 + b * 11) / 100);
                } else {
                    out[i++] = (byte) r;
                    out[i++] = (byte) g;
                    out[i++] = (byte) b;
                    if (channels == 4) out[i++] = (byte) (argb >>> 24);
                }
            }
        }
        return new Photo(w, h, channels, out);
    }
}
