package rs.lib.mp.gl.actor;

import app.math.Vector2;
import math.BoneTransform;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import script.Script;
import time.Ticker;

/**
 * A thing in a scene: it shows its content, stands at a world position (x across, y up, z into the
 * scene), faces a direction (1 left, 2 right) and may be driven by a script, which the stage's
 * ticker moves on while the actor is on a stage.
 */
public class Actor extends Container {
    private DisplayObject content;
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = 2;
    private Script script;
    private Ticker ticker;

    private final EventListener<Long> tickListener = dt -> {
        Script s = script;
        if (s != null && s.getTicker() == null) s.tick(dt);
    };

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public Actor() {
        this(new DisplayObject());
    }

    public DisplayObject getContent() {
        return content;
    }

    public void setContent(DisplayObject value) {
        if (content != null && content.getParent() == this) removeChild(content);
        content = value;
        addChild(value);
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
    }

    public BoneTransform getWorldPosition() {
        return new BoneTransform(getWorldX(), getWorldY(), getWorldZ());
    }

    public void setWorldPosition(BoneTransform p) {
        setWorldX(p.data[0]);
        setWorldY(p.data[1]);
        setWorldZ(p.data[2]);
    }

    public Vector2 getWorldPositionXZ() {
        return new Vector2(getWorldX(), getWorldZ());
    }

    public void setWorldPositionXZ(Vector2 p) {
        setWorldX(p.data[0]);
        setWorldZ(p.data[1]);
    }

    public Vector2 getWorldPositionXY() {
        return new Vector2(getWorldX(), getWorldY());
    }

    public void setWorldPositionXY(Vector2 p) {
        setWorldX(p.data[0]);
        setWorldY(p.data[1]);
    }

    /** 1 faces left, 2 faces right. */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public Script getScript() {
        return script;
    }

    /** Replaces the actor's script: the old one is disposed, the new one started. */
    public void runScript(Script value) {
        if (script != null) script.dispose();
        script = value;
        value.start();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        ticker = getStage().getTicker();
        ticker.onTick.add(tickListener);
    }

    @Override
    protected void doStageRemoved() {
        if (ticker != null) ticker.onTick.remove(tickListener);
        ticker = null;
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        if (script != null) script.dispose();
        script = null;
        super.doDispose();
    }
}
