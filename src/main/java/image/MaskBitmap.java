package image;

/**
 * An encoded image (a photo or a sky mask) as the editor passes it around: its bytes and the
 * format they are in. Two masks are equal when their bytes are.
 */
public final class MaskBitmap {
    public enum Format {
        JPEG,
        PNG
    }

    private final byte[] bytes;
    private final Format format;

    public MaskBitmap(byte[] bytes) {
        this(bytes, Format.JPEG);
    }

    public MaskBitmap(byte[] bytes, Format format) {
        this.bytes = bytes;
        this.format = format;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Format getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskBitmap && java.util.Arrays.equals(bytes, ((MaskBitmap) o).bytes);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }
}
