package rs.lib.mp.ui;

import rs.lib.mp.gl.ui.AlphaSkin;
import rs.lib.mp.pixi.DisplayObject;
import widget.UiContainer;
import widget.Panel;

/**
 * A panel around one content object: the content sits inside the padding, and the panel takes
 * the content's size plus the padding. Given a width, it stretches a content widget to fit.
 */
public class ContentContainer extends Panel {
    private final DisplayObject content;

    public ContentContainer(DisplayObject content) {
        this.content = content;
        if (content != null) addChild(content);
    }

    public DisplayObject getContent() { return content; }
    public DisplayObject content() { return content; }

    /** Gives the panel its background skin. */
    public void init() {
        if (getSkin() == null) setSkin(new AlphaSkin());
    }

    @Override
    protected void doLayout() {
        if (content == null) {
            setSize(fitWidth(getPaddingLeft() + getPaddingRight()), fitHeight(getPaddingTop() + getPaddingBottom()), false);
            return;
        }
        float padX = getPaddingLeft() + getPaddingRight();
        float padY = getPaddingTop() + getPaddingBottom();
        if (content instanceof UiContainer) {
            UiContainer c = (UiContainer) content;
            if (!Float.isNaN(getExplicitWidth())) c.setWidth(getExplicitWidth() - padX);
            c.validate();
        }
        content.setX(getPaddingLeft() + content.getPivotX() * content.getScaleX());
        content.setY(getPaddingTop() + content.getPivotY() * content.getScaleY());
        boolean shown = content.isVisible();
        setSize(fitWidth((shown ? content.getWidth() : 0f) + padX), fitHeight((shown ? content.getHeight() : 0f) + padY), false);
    }
}
