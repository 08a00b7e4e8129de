// Stand-in for the renderer (not the real engine): what a texture load learns besides the
// pixels, such as the colours a wallpaper made from it would have.
package rs.lib.mp.pixi;

import android.app.WallpaperColors;

public class TextureExtra {
    private WallpaperColors wallpaperColors;

    public WallpaperColors getWallpaperColors() { return wallpaperColors; }
    public void setWallpaperColors(WallpaperColors value) { wallpaperColors = value; }
}
