/*
 * Abstract supplier of mask data as an input stream.
 */
package app.mask;

import java.io.IOException;
import java.io.InputStream;

public abstract class MaskSource {

    public abstract InputStream openStream() throws IOException;
}
