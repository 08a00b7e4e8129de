// Stand-in for the renderer (not the real engine): loads a skeleton for the skeleton runtime.
// It reads no skeleton files (see SpineAnimationData): the object it makes plays any animation
// that it is asked for.
package rs.lib.mp.spine;

import rs.core.task.CompositeTask;
import rs.lib.mp.pixi.Renderer;

/** Finishes on its thread's next turn with {@link #getObj()} set, unless it was cancelled. */
public class SpineLoadTask extends CompositeTask {
    private final Renderer renderer;
    private final Object spineManager;
    private final String path;
    private final String folder;
    private final String[] files;
    private SpineObject obj;

    public SpineLoadTask(Renderer renderer, Object spineManager, String path, String folder, String[] files) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.path = path;
        this.folder = folder;
        this.files = files;
        setName("SpineLoadTask(" + path + ", " + folder + ")");
    }

    public SpineObject getObj() {
        return obj;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected void doStart() {
        getThreadController().postLambda(() -> {
            if (!isRunning()) return kotlin.Unit.INSTANCE;
            SpineObject o = new SpineObject(renderer, spineManager);
            o.load(new SpineAnimationData());
            o.setName(folder + "/" + String.join(",", files));
            obj = o;
            done();
            return kotlin.Unit.INSTANCE;
        });
    }
}
