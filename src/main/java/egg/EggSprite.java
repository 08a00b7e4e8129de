package egg;

import rs.core.event.EventListener;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Container;
import yo.lib.mp.gl.landscape.context.AppContext;
import yo.lib.mp.model.landscape.eggHunt.Egg;

/**
 * An egg of the hunt hidden in a landscape: a plain egg-coloured shape, hidden once the egg has
 * been found; a tap finds it. It lies at a distance (metres) and is drawn at its pseudo depth.
 */
public class EggSprite extends ColorRect {
    private final Egg egg;
    private final AppContext context;
    private float distanceMeters = Float.NaN;
    private float pseudoZ = Float.NaN;

    public EggSprite(Egg egg, AppContext context) {
        this.egg = egg;
        this.context = context;
        if (context.isMainInfoAvailable()) egg.setLandscapeId(context.getMainInfo().getId());
        setColor(0xf2c14e);
        setSize(24f, 32f);
        setPivotX(12f);
        setPivotY(32f);
        setVisible(!egg.isFound());
        setInteractive(true);
        EventListener<MotionEvent> tap = e -> {
            if (!e.isUp() || egg.isFound()) return;
            egg.found();
            setVisible(false);
        };
        onMotion.add(tap);
    }

    /** A restarted hunt shows its eggs again: the egg shows while it is missing. */
    private final EventListener<Object> huntListener = e -> setVisible(!getEgg().isFound());

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        egg.getModel().getOnChange().add(huntListener);
    }

    @Override
    protected void doStageRemoved() {
        egg.getModel().getOnChange().remove(huntListener);
        super.doStageRemoved();
    }

    public Egg getEgg() {
        return egg;
    }

    /** Puts the egg at (x, y) of the container, in its units. */
    public void place(Container container, float x, float y) {
        setX(x);
        setY(y);
    }

    public float getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(float value) {
        distanceMeters = value;
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }
}
