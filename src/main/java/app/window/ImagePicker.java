package app.window;

/**
 * Where the window asks the platform to pick a photo from.
 */
public final class ImagePicker {
    private ImagePicker() {
    }

    public enum ImageSource {
        Camera,
        Gallery
    }
}
