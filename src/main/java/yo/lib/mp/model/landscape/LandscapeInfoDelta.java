package yo.lib.mp.model.landscape;

/**
 * What changed in a landscape info since its last apply: everything, or its manifest. Written in
 * Java so that Kotlin callers may use both {@code delta.manifest = true} and
 * {@code setManifest(true)}.
 */
public final class LandscapeInfoDelta {
    private boolean all;
    private boolean manifest;

    public boolean getAll() {
        return all;
    }

    public void setAll(boolean value) {
        all = value;
    }

    public boolean getManifest() {
        return manifest;
    }

    public void setManifest(boolean value) {
        manifest = value;
    }

    public boolean isModified() {
        return all || manifest;
    }
}
