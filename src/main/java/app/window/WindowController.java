package app.window;

/** Runs the window's scene for its host; released when the window is disposed. */
public abstract class WindowController {
    private final LandscapeWindow window;
    private boolean released;

    public WindowController(LandscapeWindow window) {
        this.window = window;
    }

    public LandscapeWindow getWindow() {
        return window;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) return;
        released = true;
        doRelease();
    }

    protected void doRelease() {
    }
}
