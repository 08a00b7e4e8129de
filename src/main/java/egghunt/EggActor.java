package egghunt;

import app.landscape.download.LandscapeView;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Container;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;
import yo.lib.mp.model.landscape.eggHunt.Egg;

/**
 * An egg of the hunt placed among a landscape's things: a plain egg-coloured shape, hidden once
 * the egg has been found; a tap finds it. It lies at a distance (metres).
 */
public class EggActor extends LandscapeActor {
    private final Egg egg;
    private float distanceMeters = Float.NaN;

    public EggActor(Egg egg, LandscapeView landscapeView) {
        super(landscapeView, new ColorRect());
        this.egg = egg;
        egg.setLandscapeId(landscapeView.getLandscape().getInfo().getId());
        ColorRect shape = (ColorRect) getContent();
        shape.setColor(0xf2c14e);
        shape.setSize(24f, 32f);
        shape.setPivotX(12f);
        shape.setPivotY(32f);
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
    public void placeAt(Container container, float x, float y) {
        setX(x);
        setY(y);
    }

    public float getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(float value) {
        distanceMeters = value;
    }
}
