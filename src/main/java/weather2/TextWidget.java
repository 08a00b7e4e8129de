/*
 * Base for widgets that show a single text label, which also serves as the display object. update
 * sets the label text from getText and then reapplies the landscape's colour multiplier and alpha.
 * refresh only reapplies the colours.
 */
package weather2;

import label.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

public abstract class TextWidget extends Widget {
    public abstract String getText();

    protected abstract TextLabel getTextView();

    private final void applyColors() {
        getTextView().setMultColor(getLandscape().getMultColor());
        getTextView().setAlpha(getLandscape().getAlpha());
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public DisplayObject getDisplayObject() {
        return getTextView();
    }

    @Override
    public void refresh() {
        applyColors();
    }

    @Override
    public void update() {
        getTextView().setText(getText());
        applyColors();
    }
}
