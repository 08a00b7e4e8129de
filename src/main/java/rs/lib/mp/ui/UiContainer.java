package rs.lib.mp.ui;

import rs.lib.mp.gl.ui.AlphaSkin;

/** A widget that takes a background skin when it is first on a stage, where it names one. */
public class UiContainer extends widget.UiContainer {
    /** The name of the skin to make; null for no skin. */
    public String getSkinName() {
        return null;
    }

    @Override
    protected void doInit() {
        super.doInit();
        if (getSkin() == null && getSkinName() != null) setSkin(new AlphaSkin());
    }
}
