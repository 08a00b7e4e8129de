// Stand-in for the renderer (not the real engine): an object that draws itself.
package rs.lib.mp.pixi;

public interface Renderable {
    void render(Renderer renderer);
}
