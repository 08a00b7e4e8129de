package yo.lib.mp.model.options;

import java.util.Map;

import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import yo.core.options.OptionGroup;

/**
 * An options group holding whether a part of the screen is shown. Written in Java so that Kotlin
 * callers may read it both as {@code isVisible} and as {@code isVisible()}.
 */
public class VisibilityOption extends OptionGroup {
    private final boolean defaultVisible;
    private boolean visible;

    public VisibilityOption(String name, boolean defaultVisible) {
        super(name);
        this.defaultVisible = defaultVisible;
        this.visible = defaultVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidate();
    }

    @Override
    protected void doReadJson(JsonObject json) {
        visible = JsonHelper.getBoolean(json, "visible", defaultVisible);
    }

    @Override
    protected void doWriteJson(Map<String, JsonElement> parent) {
        JsonHelper.putBoolean(parent, "visible", visible);
    }
}
