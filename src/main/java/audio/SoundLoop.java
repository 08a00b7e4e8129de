package audio;

/**
 * One sound of a pool, played once, a number of times or in a loop. The loop keeps the volume,
 * pan, loop count and rate it plays with; a subclass loads it through {@link #createLoadTask()} and
 * applies changes to the playing stream.
 */
public abstract class SoundLoop {
    private final String path;
    private float volume = 1f;
    private float pan = 0f;
    private int loopCount = 0;
    private float rate = 1f;
    private boolean enabled = true;
    private boolean active = true;
    private boolean disposed;
    private LoadTask loadTask;

    public SoundLoop(String path) {
        this.path = path;
    }

    protected abstract LoadTask createLoadTask();

    /** Starts loading if needed, then playing. */
    public abstract void play();

    /** Stops the stream for good. */
    public abstract void stop();

    /** Withdraws a play request; a later play starts again. */
    public abstract void cancelPlay();

    public abstract void setPauseState(boolean paused);

    public String getPath() {
        return path;
    }

    /** The file name without folder and extension. */
    public String getName() {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public LoadTask getLoadTask() {
        if (loadTask == null) loadTask = createLoadTask();
        return loadTask;
    }

    /** Whether playback has been asked for, that is, loading has begun. */
    public boolean isStarted() {
        return loadTask != null && loadTask.isStarted();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Sets the volume before playback without applying it to a stream. */
    public void setInitialVolume(float volume) {
        this.volume = volume;
    }

    public float getPan() {
        return pan;
    }

    public void setPan(float pan) {
        this.pan = pan;
    }

    public void setInitialPan(float pan) {
        this.pan = pan;
    }

    /** -1 loops for ever, 0 plays once, n repeats n more times. */
    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public float getRate() {
        return rate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** An inactive loop is paused. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        setPauseState(!active);
    }

    /** Plays again from the start: the play request is withdrawn and made anew. */
    public void reset() {
        cancelPlay();
        play();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        stop();
        if (loadTask != null && loadTask.isRunning()) loadTask.cancel();
    }
}
