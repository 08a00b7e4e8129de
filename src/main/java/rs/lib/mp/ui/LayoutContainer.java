package rs.lib.mp.ui;

import java.util.ArrayList;

import layout.Layout;
import rs.lib.mp.pixi.DisplayObject;
import widget.UiContainer;

/**
 * A widget whose visible children its layout places; it takes the size they need, or the size
 * it is given. Child widgets are validated first, so their sizes are known.
 */
public class LayoutContainer extends widget.Panel {
    private final Layout layout;

    public LayoutContainer(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    @Override
    protected void doLayout() {
        ArrayList<DisplayObject> items = new ArrayList<>();
        for (DisplayObject c : getChildren()) {
            if (c == getSkin() || !c.isVisible()) continue;
            if (c instanceof UiContainer) ((UiContainer) c).validate();
            items.add(c);
        }
        float[] size = layout.arrange(items, getExplicitWidth(), getExplicitHeight());
        setSize(fitWidth(size[0]), fitHeight(size[1]), false);
    }
}
