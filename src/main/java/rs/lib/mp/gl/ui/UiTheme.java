package rs.lib.mp.gl.ui;

import java.util.HashMap;
import java.util.Map;

import rs.core.event.EventSignal;

/**
 * Named colours and alphas that skins and labels look up by key ("color", "alpha",
 * "backgroundColor", "backgroundAlpha", "textColor"), named styles that override some of them
 * for one kind of widget, and the text formats. {@link #onChange} tells that values changed.
 */
public class UiTheme {
    private final UiManager uiManager;
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashMap<String, Map<String, Object>> styles = new HashMap<>();
    public final EventSignal<Object> onChange = new EventSignal<>();

    public UiTheme(UiManager uiManager) {
        this.uiManager = uiManager;
        values.put("color", 0xffffff);
        values.put("alpha", 1f);
        values.put("textColor", 0xffffff);
        values.put("backgroundColor", 0x000000);
        values.put("backgroundAlpha", 0.4f);
        values.put("pressedColor", 0x808080);
        HashMap<String, Object> button = new HashMap<>();
        button.put("backgroundAlpha", 0f);
        styles.put("button", button);
        HashMap<String, Object> panel = new HashMap<>();
        panel.put("backgroundAlpha", 0.6f);
        styles.put("panel", panel);
    }

    public EventSignal<Object> getOnChange() { return onChange; }

    public float getScale() { return uiManager.getScale(); }

    public FontManager getFormats() { return uiManager.getFontManager(); }

    /** The value under key, null if there is none. */
    public Number getValue(String key) {
        Object v = values.get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public int getInt(String key) {
        Number v = getValue(key);
        return v != null ? v.intValue() : 0;
    }

    public float getFloat(String key) {
        Number v = getValue(key);
        return v != null ? v.floatValue() : Float.NaN;
    }

    public int getTextColor() { return getInt("textColor"); }

    public Map<String, Object> getButtonStyle() { return styles.get("button"); }

    public Map<String, Object> getPanelStyle() { return styles.get("panel"); }
}
