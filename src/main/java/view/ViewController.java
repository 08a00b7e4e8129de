package view;

import kotlin.Unit;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Stage;

/**
 * A display container that is laid out to a size it is given and that plays or stands still.
 * The size is unknown (NaN) until set; a change of it, or {@link #invalidate()}, asks for a layout,
 * which {@link #validate()} makes: at the next frame of the stage's renderer, or at once when
 * called. {@link #doLayout()} runs only while the controller is on a stage and has a size.
 */
public class ViewController extends Container {
    private float width = Float.NaN;
    private float height = Float.NaN;
    private boolean invalid = true;
    private boolean validationPosted;
    private boolean play;

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public void setWidth(float value) {
        setSize(value, height);
    }

    public void setHeight(float value) {
        setSize(width, value);
    }

    public void setSize(float w, float h) {
        if (Float.compare(width, w) == 0 && Float.compare(height, h) == 0) return;
        width = w;
        height = h;
        invalidate();
    }

    public void setBounds(float x, float y, float w, float h) {
        setX(x);
        setY(y);
        setSize(w, h);
    }

    public boolean isLayoutReady() {
        return getStage() != null && !Float.isNaN(width) && !Float.isNaN(height);
    }

    /** Asks for a layout at the next frame. */
    public void invalidate() {
        invalid = true;
        Stage stage = getStage();
        if (stage == null || validationPosted) return;
        validationPosted = true;
        stage.getRenderer().addAction(() -> {
            validationPosted = false;
            validate();
            return Unit.INSTANCE;
        });
    }

    public void requestLayout() {
        invalidate();
    }

    /** Lays out now if a layout was asked for and can be made. */
    public void validate() {
        if (!invalid || !isLayoutReady()) return;
        invalid = false;
        doLayout();
    }

    /** Lays out again now, where it can be. */
    protected void doRefresh() {
        invalid = true;
        validate();
    }

    /** Asks for the view to be laid out and drawn again at the next frame. */
    protected void doRequestRedraw() {
        invalidate();
    }

    protected void doLayout() {
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        if (invalid) invalidate();
    }

    public boolean isPlay() {
        return play;
    }

    public boolean isPlaying() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        doPlayChange(value);
    }

    protected void doPlayChange(boolean play) {
    }

    @Override
    public void setVisible(boolean value) {
        if (isVisible() == value) return;
        super.setVisible(value);
        doVisibilityChange(value);
    }

    protected void doVisibilityChange(boolean visible) {
    }
}
