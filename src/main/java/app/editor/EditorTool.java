/*
 * Lists the editor tools, each with a short string key, plus a lookup built by EnumMaps over all
 * of the constants.
 */
package app.editor;

import enums.EnumMaps;
import enums.LookupMap;

public enum EditorTool {
    ERASER_CHOICE("choice"),
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"),
    ROTATE("rotate"),
    CROP("crop"),
    PROPERTIES("props");

    private static final LookupMap LOOKUP = EnumMaps.lookupOf(values());

    private final String key;

    EditorTool(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }
}
