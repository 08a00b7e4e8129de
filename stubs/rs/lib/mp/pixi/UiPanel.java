// Stand-in for the renderer (not the real engine): a UI layer whose atlas loads with the landscape.
package rs.lib.mp.pixi;

/**
 * A panel of UI drawn over a landscape at its layer index; loading it is a task (no atlas file is
 * read here, so it finishes at once). Its container holds what the panel shows.
 */
public class UiPanel extends rs.core.task.Task2 {
    private final Renderer renderer;
    private final String path;
    private final int layer;
    private final Container container = new Container();

    public UiPanel(Renderer renderer, String path, int layer) {
        this.renderer = renderer;
        this.path = path;
        this.layer = layer;
        container.setName(path);
    }

    public String getPath() { return path; }
    public int getLayer() { return layer; }
    public Container getContainer() { return container; }

    @Override
    protected void doStart() {
        done();
    }
}
