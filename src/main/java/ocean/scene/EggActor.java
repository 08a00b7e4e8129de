package ocean.scene;

import app.landscape.download.LandscapeView;
import rs.lib.mp.pixi.ColorRect;
import yo.lib.mp.model.landscape.eggHunt.Egg;

/**
 * An egg of the hunt floating on the ocean. Its art is a plain egg-coloured shape of the egg's
 * size; a tap finds the egg, which then leaves the water.
 */
public class EggActor extends egghunt.EggActor {
    private float width = 24f;
    private float height = 32f;

    public EggActor(Egg egg, LandscapeView landscapeView) {
        super(egg, landscapeView);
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
