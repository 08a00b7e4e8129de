package yo.lib.mp.gl.landscape.actor;

import java.util.ArrayList;

import app.landscape.download.Landscape;
import app.landscape.download.LandscapeView;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.context.AppContext;

/**
 * An actor of a landscape: it plays while its landscape plays, and, with z-order updates on, keeps
 * its place among such siblings by depth, the farther (larger worldZ) drawn first.
 */
public class LandscapeActor extends Actor {
    private final LandscapeView landscapeView;
    private boolean zOrderUpdateEnabled;
    private boolean flipX;
    private boolean play;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public Landscape getLandscape() {
        return landscapeView.getLandscape();
    }

    public AppContext getContext() {
        return landscapeView.getContext();
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
        if (value) updateZOrder();
    }

    @Override
    public void setWorldZ(float value) {
        super.setWorldZ(value);
        if (zOrderUpdateEnabled) updateZOrder();
    }

    /** Moves the actor in front of the first depth-sorted sibling that is nearer than it. */
    public void updateZOrder() {
        Container parent = getParent();
        if (parent == null) return;
        ArrayList<DisplayObject> children = parent.getChildren();
        int index = 0;
        for (DisplayObject c : children) {
            if (c == this) continue;
            if (c instanceof LandscapeActor && ((LandscapeActor) c).zOrderUpdateEnabled
                    && ((LandscapeActor) c).getSortZ() < getSortZ()) break;
            index++;
        }
        if (children.indexOf(this) != index) parent.addChildAt(this, index);
    }

    /** Whether the content is drawn mirrored left to right. */
    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean value) {
        if (flipX == value) return;
        flipX = value;
        DisplayObject c = getContent();
        c.setScaleX(-c.getScaleX());
    }

    public boolean isPlay() {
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
    protected void doStageAdded() {
        super.doStageAdded();
        setPlay(getLandscape().isPlay());
        if (zOrderUpdateEnabled) updateZOrder();
        doAdded();
    }

    @Override
    protected void doStageRemoved() {
        doRemoved();
        super.doStageRemoved();
    }

    /** The actor has reached the stage. */
    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    private float pseudoZ = Float.NaN;

    /** The depth the actor sorts by instead of its worldZ; NaN: its worldZ. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
        if (zOrderUpdateEnabled) updateZOrder();
    }

    public float getSortZ() {
        return Float.isNaN(pseudoZ) ? getWorldZ() : pseudoZ;
    }

    /** How far the actor stands from the camera, in camera depths: the light on it depends on that. */
    public float getDistanceMeters() {
        return getWorldZ() / landscapeView.getViewportConfig().getZ();
    }

    /** Where the actor stands on the view, in its parent's units. */
    public float getScreenX() {
        return getX();
    }

    /** Sets the actor's x in its container, and moves it across the scene to where that x is at its depth. */
    public void setScreenX(float value) {
        setX(value);
        setWorldX(landscapeView.unprojectX(value, getWorldZ()));
    }

    public float getScreenY() {
        return getY();
    }

    public void setScreenY(float value) {
        setY(value);
    }
}
