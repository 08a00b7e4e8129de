/*
 * A tile layer that can be shown, hidden, removed, or have its cache cleared.
 */
package app.tiles;

public interface TileOverlay {

    void clearTileCache();

    boolean isVisible();

    void remove();

    void setVisible(boolean visible);
}
