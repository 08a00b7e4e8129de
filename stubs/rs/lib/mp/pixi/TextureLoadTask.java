// Stand-in for the renderer (not the real engine): the base of the tasks that load a texture's
// pixels for a render target.
package rs.lib.mp.pixi;

import rs.core.task.Task2;

public abstract class TextureLoadTask extends Task2 {
    /** Makes the load task of a render target, again each time the target must be loaded. */
    public interface Builder {
        TextureLoadTask createTask();
    }
}
