/*
 * Returns tile bytes for an x, y and zoom; dispose releases the provider.
 */
package app.tiles;

public interface TileProvider {
    void dispose();

    byte[] getTile(int x, int y, int zoom);
}
