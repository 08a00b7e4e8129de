package yo.lib.mp.gl.core;

import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Stage;

/**
 * Renderer stand-in: the app's GL stage, the one the stand-in renderer makes. It adds nothing to
 * the stage of the display tree.
 */
public class YoStage extends Stage {
    public YoStage(Renderer renderer) {
        super(renderer);
    }
}
