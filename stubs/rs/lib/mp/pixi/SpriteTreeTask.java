// Stand-in for the renderer (not the real engine): the base of the tasks that give a renderer a
// sprite tree; a subclass adds the children that load it and sets the tree.
package rs.lib.mp.pixi;

import rs.core.task.CompositeTask;

public class SpriteTreeTask extends CompositeTask {
    private final Renderer renderer;
    private SpriteTree spriteTree;
    private int renderOptions;

    public SpriteTreeTask(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** The loaded tree; null until a load has succeeded. */
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    public void setSpriteTree(SpriteTree value) {
        spriteTree = value;
    }

    /** Flags for how the tree's textures are drawn, handed to the disk load. */
    public int getRenderOptions() {
        return renderOptions;
    }

    public void setRenderOptions(int value) {
        renderOptions = value;
    }
}
