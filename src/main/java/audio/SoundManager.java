package audio;

import rs.core.event.EventSignal;

/**
 * The master volume of a group of sounds and where their asset files lie. Pools and sounds listen
 * to {@link #volumeListeners}, which fires whenever the volume changes.
 */
public class SoundManager {
    public final EventSignal<Object> volumeListeners = new EventSignal<>();
    private final String assetsPath;
    private float volume = 1f;
    private boolean released;
    /** What the owner asks of the sounds beside the volume. */
    public final SoundModel model = new SoundModel();

    public SoundManager(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** The assets folder that sound names without a scheme are read from. */
    public String getAssetsPath() {
        return assetsPath;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        if (released || volume == value) return;
        volume = value;
        volumeListeners.dispatch(null);
    }

    public boolean isReleased() {
        return released;
    }

    /** Drops the listeners; later volume changes are ignored. */
    public void release() {
        released = true;
        volumeListeners.removeAll();
    }
}
