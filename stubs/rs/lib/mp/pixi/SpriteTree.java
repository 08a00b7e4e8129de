// Stand-in for the renderer (not the real engine): a sprite tree, the library of display-object
// symbols read from a landscape's sprite-tree file. No file is read here: the library is the
// container it is made with, and each symbol is a top-level child of it.
package rs.lib.mp.pixi;

/** Builds a new copy of a library symbol, with its children, names and placement. */
public class SpriteTree {
    private final Container library;

    public SpriteTree(Container library) {
        this.library = library;
    }

    /** A fresh copy of the symbol of that name, or null where the library has none. */
    public DisplayObject createSprite(String name) {
        DisplayObject symbol = library.getChildByName(name);
        return symbol == null ? null : copy(symbol);
    }

    private static DisplayObject copy(DisplayObject source) {
        DisplayObject result;
        if (source instanceof Container) {
            Container c = new Container();
            for (DisplayObject child : ((Container) source).getChildren()) c.addChild(copy(child));
            result = c;
        } else if (source instanceof Sprite) {
            result = new Sprite(((Sprite) source).getTexture());
        } else {
            result = new DisplayObject();
        }
        result.setName(source.getName());
        result.setX(source.getX());
        result.setY(source.getY());
        result.setScaleX(source.getScaleX());
        result.setScaleY(source.getScaleY());
        result.setRotation(source.getRotation());
        result.setAlpha(source.getAlpha());
        result.setVisible(source.isVisible());
        return result;
    }
}
