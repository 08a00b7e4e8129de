// Stand-in for the renderer (not the real engine): loads a texture atlas from a folder of images,
// one texture per "<name>.png", named after the file and of the image's size; no pixels are read.
// A path that is not a folder on disk (an "assets://" url) gives an empty atlas.
package rs.lib.mp.pixi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import rs.core.RsError;
import rs.core.task.Task2;

public class TaskLoader extends Task2 {
    private final Renderer renderer;
    private final String path;
    private final int step;
    private final TextureAtlas atlas = new TextureAtlas();

    public TaskLoader(Renderer renderer, String path, int step) {
        this.renderer = renderer;
        this.path = path;
        this.step = step;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    @Override
    protected void doStart() {
        File[] files = new File(path).listFiles((dir, name) -> name.endsWith(".png"));
        if (files != null) {
            for (File png : files) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
                    // The png header: 8 signature bytes, the IHDR length and type, then width and height.
                    in.skipBytes(16);
                    int w = in.readInt();
                    int h = in.readInt();
                    atlas.add(new Texture(png.getName().substring(0, png.getName().length() - 4), w, h));
                } catch (IOException e) {
                    errorFinish(new RsError("error", e, "Atlas image unreadable"));
                    return;
                }
            }
        }
        done();
    }
}
