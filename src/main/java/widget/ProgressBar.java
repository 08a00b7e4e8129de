package widget;

/**
 * A bar filled from the left by the progress, 0 to 100. It is 160 units wide (scaled) unless
 * given a width, and as high as it is given.
 */
public class ProgressBar extends UiContainer {
    private float progress;
    private int color = 0xffffff;
    private int backgroundColor;
    private float fillAlpha = 1f;
    private float backgroundAlpha = 1f;

    public float getProgress() { return progress; }

    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(100f, value));
    }

    /** The width of the filled part. */
    public float getFillWidth() {
        return getWidth() * progress / 100f;
    }

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int value) { backgroundColor = value; }
    public float getFillAlpha() { return fillAlpha; }
    public void setFillAlpha(float value) { fillAlpha = value; }
    public float getBackgroundAlpha() { return backgroundAlpha; }
    public void setBackgroundAlpha(float value) { backgroundAlpha = value; }

    @Override
    protected void doLayout() {
        setSize(fitWidth(160 * getUiScale()), fitHeight(0f), false);
    }
}
