package image;

import rs.lib.mp.pixi.RenderTarget;

/** Work on the pixels of photos. */
public final class PhotoHelper {
    private PhotoHelper() {
    }

    /**
     * Puts the photo into the target with its mask applied: the alpha of each pixel of the photo
     * is multiplied by the mask that the target already holds (same size, one channel); without
     * a mask the photo is taken as it is.
     */
    public static void applyMask(Photo photo, RenderTarget target) {
        Photo mask = target.getPhoto();
        byte[] pixels = photo.getPixels();
        if (mask != null && pixels != null && mask.getPixels() != null && photo.getChannels() == 4
                && mask.getWidth() == photo.getWidth() && mask.getHeight() == photo.getHeight()) {
            byte[] m = mask.getPixels();
            for (int i = 0; i < m.length; i++) {
                int a = pixels[i * 4 + 3] & 0xff;
                pixels[i * 4 + 3] = (byte) (a * (m[i] & 0xff) / 255);
            }
        }
        target.setPhoto(photo);
        target.resize(photo.getWidth(), photo.getHeight());
    }
}
