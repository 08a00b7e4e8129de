// Stand-in for the renderer (not the real engine): loads a sprite tree from "<path>.png" and
// "<path>.bin". No symbol data is read: the tree's library is one sprite, named after the file,
// whose texture has the png's size; both files must be there.
package rs.lib.mp.pixi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import rs.core.RsError;
import rs.core.task.Task2;

public class SpriteTreeDiskLoadTask extends Task2 {
    private final Renderer renderer;
    private final String path;
    private final int step;
    private int renderOptions;
    private SpriteTree spriteTree;

    public SpriteTreeDiskLoadTask(Renderer renderer, String path, int step) {
        this.renderer = renderer;
        this.path = path;
        this.step = step;
    }

    public void setRenderOptions(int value) {
        renderOptions = value;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    @Override
    protected void doStart() {
        File png = new File(path + ".png");
        File bin = new File(path + ".bin");
        if (!png.isFile() || !bin.isFile()) {
            errorFinish(new RsError("error", "Sprite tree files missing", path));
            return;
        }
        int w;
        int h;
        try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
            // The png header: 8 signature bytes, the IHDR length and type, then width and height.
            in.skipBytes(16);
            w = in.readInt();
            h = in.readInt();
        } catch (IOException e) {
            errorFinish(new RsError("error", e, "Sprite tree image unreadable"));
            return;
        }
        String name = png.getName().substring(0, png.getName().length() - 4);
        Container library = new Container();
        Sprite sprite = new Sprite(new Texture(name, w, h));
        sprite.setName(name);
        library.addChild(sprite);
        spriteTree = new SpriteTree(library);
        done();
    }
}
