package ocean.scene;

import app.landscape.download.LandscapeView;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.MotionEvent;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;
import yo.lib.mp.model.landscape.eggHunt.Egg;

/**
 * An egg of the hunt floating on the ocean. Its art is a plain egg-coloured shape of the egg's
 * size; a tap finds the egg, which then leaves the water.
 */
public class EggActor extends LandscapeActor {
    private final Egg egg;
    private float width = 24f;
    private float height = 32f;

    public EggActor(Egg egg, LandscapeView landscapeView) {
        super(landscapeView, new ColorRect());
        this.egg = egg;
        ColorRect shape = (ColorRect) getContent();
        shape.setColor(0xf2c14e);
        shape.setSize(width, height);
        shape.setPivotX(width / 2f);
        shape.setPivotY(height);
        setInteractive(true);
        EventListener<MotionEvent> tap = e -> {
            if (!e.isUp() || egg.isFound()) return;
            egg.found();
            setVisible(false);
        };
        onMotion.add(tap);
    }

    public Egg getEgg() {
        return egg;
    }

    @Override
    public float getWidth() {
        return width * getScale();
    }

    @Override
    public float getHeight() {
        return height * getScale();
    }

    /** Sets the unscaled height of the egg; its shape follows. */
    public void setHeight(float value) {
        height = value;
        ((ColorRect) getContent()).setSize(width, value);
    }
}
