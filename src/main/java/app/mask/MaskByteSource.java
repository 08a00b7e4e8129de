package app.mask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Image bytes held in memory; path names where they came from, when known.
 */
public final class MaskByteSource extends MaskSource {
    private final byte[] bytes;
    private final String path;

    public MaskByteSource(byte[] bytes) {
        this(bytes, null);
    }

    public MaskByteSource(byte[] bytes, String path) {
        this.bytes = bytes;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }
}
