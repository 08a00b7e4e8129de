package widget;

import java.util.ArrayList;

import layout.Layout;
import rs.core.event.Event;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A widget whose children stay where they are put; it takes the size it is given, else the room
 * its children take. Showing or hiding it is told on {@link #onVisibilityChange}.
 */
public class Panel extends UiContainer {
    private static final Layout ABSOLUTE = new Layout();
    public final EventSignal<Event> onVisibilityChange = new EventSignal<>();

    @Override
    public void setVisible(boolean value) {
        if (value == isVisible()) return;
        super.setVisible(value);
        onVisibilityChange.dispatch(new Event("visibility"));
    }

    @Override
    protected void doLayout() {
        ArrayList<DisplayObject> items = new ArrayList<>();
        for (DisplayObject c : getChildren()) {
            if (c == getSkin() || !c.isVisible()) continue;
            if (c instanceof UiContainer) ((UiContainer) c).validate();
            items.add(c);
        }
        float[] size = ABSOLUTE.arrange(items, getExplicitWidth(), getExplicitHeight());
        setSize(fitWidth(size[0]), fitHeight(size[1]), false);
    }
}
