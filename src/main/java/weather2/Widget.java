package weather2;

import app.landscape.download.Landscape;

import rs.lib.mp.pixi.DisplayObject;

/**
 * A weather detail widget over a landscape: it shows what the landscape's weather model holds.
 * update reads the model again, refresh only restyles.
 */
public abstract class Widget {
    private Landscape landscape;

    public Landscape getLandscape() {
        return landscape;
    }

    public void attach(Landscape value) {
        landscape = value;
        onAttach();
        update();
    }

    public void detach() {
        onDetach();
        landscape = null;
    }

    public abstract void onAttach();

    public abstract void onDetach();

    public abstract DisplayObject getDisplayObject();

    public abstract void update();

    public void refresh() {
    }
}
