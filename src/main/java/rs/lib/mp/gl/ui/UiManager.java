package rs.lib.mp.gl.ui;

import android.content.res.Resources;

import rs.lib.mp.pixi.Stage;

/**
 * What a stage's widgets share: the UI scale (the screen density, 1 on a 160 dpi screen), the
 * text formats sized by it, and the theme.
 */
public class UiManager {
    private final Stage stage;
    private final float density;
    private final FontManager fontManager;
    private UiTheme theme;

    public UiManager(Stage stage) {
        this.stage = stage;
        density = Resources.getSystem().getDisplayMetrics().density;
        fontManager = new FontManager(density);
    }

    public Stage getStage() { return stage; }

    public float getScale() { return density; }
    public float getDpiScale() { return density; }
    public float getDensity() { return density; }
    public float getDpScale() { return density; }
    public float dpScale() { return density; }

    /** The scale rounded to a whole number, at least 1. */
    public int getIntScale() { return Math.max(1, Math.round(density)); }

    public FontManager getFontManager() { return fontManager; }
    public FontManager fontManager() { return fontManager; }
    public FontManager getFontStyles() { return fontManager; }
    public FontManager getFonts() { return fontManager; }

    private int colorScheme;

    /** The colour scheme the widgets draw with (scheme.UiSchemeController's LIGHT or DARK). */
    public void setColorScheme(int value) {
        colorScheme = value;
    }

    public UiTheme getTheme() {
        if (theme == null) theme = new UiTheme(this);
        return theme;
    }

    public void setTheme(UiTheme value) {
        theme = value;
    }

    /** The theme's styles: panels and buttons. */
    public UiTheme getStyleSheet() {
        return getTheme();
    }

    /** The look of a secondary (less prominent) button: its text format. */
    public static final class ButtonTheme {
        private final text.TextFormat fontStyle;

        ButtonTheme(text.TextFormat fontStyle) {
            this.fontStyle = fontStyle;
        }

        public text.TextFormat fontStyle() { return fontStyle; }
    }

    public ButtonTheme secondaryButtonTheme() {
        return new ButtonTheme(fontManager.mediumFontStyle());
    }
}
